/*
 * Advances one launcher setting to its next value when an action fires. actionId, chosen at
 * construction, picks the field of the settings snapshot to read and the config section to write.
 * The next value comes from args, mostly through MainActivity.nextInCycle, and is applied through
 * applyConfig, or applyPreset for the UI size, with a SettingWriter3 or SettingApplier built from
 * the new value.
 */
package app.ui;

import android.widget.Toast;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

public final class SettingsActionHandler implements ActionHandler {
    public final int actionId;
    public final MainActivity activity;
    public final String[] args;
    public final TvSettings settings;
    public final String key;

    public SettingsActionHandler(MainActivity activity, String[] args, TvSettings settings, String key, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
        this.args = args;
        this.settings = settings;
        this.key = key;
    }

    @Override
    public final boolean handle(TextUpdate actionContext) {
        String key = this.key;
        String[] args = this.args;
        TvSettings settings = this.settings;
        MainActivity activity = this.activity;
        switch (actionId) {
            case 0:
                String value = MainActivity.nextInCycle(args, settings.shareQr);
                activity.applyConfig("launcher", key, new SettingWriter3(10, value));
                return true;
            case 1:
                String value2 = args[0];
                // Cycles through the first five entries of args, moving to the entry after the
                // current assistant key and wrapping from index 4 to 0. With {a, b, c, d, e} and
                // current key e, the result is a. If no entry matches, args[0] is used, and args
                // must hold at least five entries. Because the loop does not break, a later
                // duplicate entry wins.
                for (int index = 0; index < 5; index++) {
                    if (args[index].equals(settings.assistantKey)) {
                        value2 = args[(index + 1) % 5];
                    }
                }
                activity.applyConfig("assistant", key, new SettingWriter3(0, value2));
                return true;
            case 2:
                String value3 = MainActivity.nextInCycle(args, settings.retroCrt);
                activity.applyConfig("plugins", key, new SettingApplier(21, value3));
                return true;
            case 3:
                String value4 = MainActivity.nextInCycle(args, settings.livingX);
                // This case prefixes the key with two spaces.
                activity.applyConfig("screensaver", "  " + key, new SettingWriter3(8, value4));
                // Choosing "api" also shows a long tip toast.
                if ("api".equals(value4)) {
                    Toast.makeText(activity, R.string.livingx_linuxtv_tip, Toast.LENGTH_LONG).show();
                }
                // Settings are pushed through LinkService after this change only.
                LinkService.sendSettings();
                return true;
            case 4:
                String value5 = MainActivity.nextInCycle(args, settings.screensaverArt);
                activity.applyConfig("screensaver", key, new SettingApplier(20, value5));
                return true;
            case 5:
                String value6 = MainActivity.nextInCycle(args, settings.pulseScene);
                activity.applyConfig("screensaver", key, new SettingApplier(6, value6));
                return true;
            case 6:
                String value7 = MainActivity.nextInCycle(args, settings.pulseGraphics);
                activity.applyConfig("screensaver", key, new SettingApplier(11, value7));
                return true;
            case 7:
                String value8 = MainActivity.nextInCycle(args, settings.screensaverSize);
                activity.applyConfig("screensaver", key, new SettingApplier(8, value8));
                return true;
            case 8:
                String value9 = MainActivity.nextInCycle(args, settings.speed);
                activity.applyConfig("screensaver", key, new SettingApplier(18, value9));
                return true;
            case 9:
                String value10 = MainActivity.nextInCycle(args, settings.uiSize);
                // The UI size goes through applyPreset rather than applyConfig.
                activity.applyPreset("launcher", key, new SettingApplier(24, value10));
                return true;
            case 10:
                String value11 = MainActivity.nextInCycle(args, settings.logo);
                activity.applyConfig("launcher", key, new SettingApplier(9, value11));
                return true;
            default:
                String value12 = MainActivity.nextInCycle(args, settings.bootScreen);
                activity.applyConfig("launcher", key, new SettingApplier(23, value12));
                return true;
        }
    }
}
