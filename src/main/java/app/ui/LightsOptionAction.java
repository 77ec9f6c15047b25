/*
 * Runs one settings menu option from the main screen, chosen by mode: cycle the lights hub, cycle
 * the leave mode, or apply a wallpaper value. handle returns true in every branch, which tells the
 * menu popup's click code that the option handled itself, so that code does not dismiss the popup.
 * The first two branches then call dismissAndRun with argument.
 */
package app.ui;

import app.homeassistant.LightSupport;

import com.dorravio.home.MainActivity;

public final class LightsOptionAction implements ActionHandler {
    public final String value;
    public final int mode;
    public final MainActivity activity;
    public final String argument;

    @Override
    public final boolean handle(TextUpdate textUpdate) {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // The hub steps through none, hue and homeassistant, picked by nextInCycle from
                // the current value.
                String hub = MainActivity.nextInCycle(new String[]{"none", "hue", "homeassistant"}, this.value);
                mainActivity.getApplicationContext().getSharedPreferences("omarchy_lights", 0).edit().putString("hub", hub).apply();
                mainActivity.dismissAndRun(this.argument);
                return true;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                String leaveMode = LightSupport.normalizeLeaveMode(this.value);
                // advance to the next leave mode, or fall back to "off"
                for (int i = 0; i < 3; i++) {
                    if (LightSupport.leaveModes[i].equals(leaveMode)) {
                        // (i + 1) % 3 wraps the last mode back to the first, e.g. index 2 becomes
                        // 0.
                        leaveMode = LightSupport.leaveModes[(i + 1) % 3];
                        LightSupport.setPref(mainActivity, "leave", leaveMode);
                        // The saved snapshot is cleared each time the leave mode changes.
                        LightSupport.setPref(mainActivity, "snapshot", "");
                        mainActivity.dismissAndRun(this.argument);
                        return true;
                    }
                }
                // Reached only when the normalized value is not one of the three leaveModes
                // entries; the snapshot is cleared here too.
                LightSupport.setPref(mainActivity, "leave", "off");
                LightSupport.setPref(mainActivity, "snapshot", "");
                mainActivity.dismissAndRun(this.argument);
                return true;
            }
            default: {
                MainActivity mainActivity = this.activity;
                mainActivity.applyConfig("wallpaper", this.value, new SettingApplier(27, this.argument));
                return true;
            }
        }
    }

    public LightsOptionAction(MainActivity mainActivity, String value, String argument, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.value = value;
        this.argument = argument;
    }
}
