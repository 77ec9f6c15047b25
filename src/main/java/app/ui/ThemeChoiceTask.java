/*
 * Carries out a menu choice on the main screen, with the kind set by the constructor. Kind 0 sets
 * the ambilight setting to off or hybrid. Kind 1 switches the display mode and then runs a command
 * after the rows' next post. Kind 2 writes a boolean into the themes config. handle returns false
 * only for kind 1 when enabled, and true in every other case.
 */
package app.ui;

import com.dorravio.home.MainActivity;

public final class ThemeChoiceTask implements ActionHandler {
    public final int kind;
    public final MainActivity activity;
    public final String key;
    public final boolean enabled;

    /**
     * Always kind 2; the other constructor takes the kind from the caller.
     */
    public ThemeChoiceTask(MainActivity mainactivity, String s, boolean flag) {
        kind = 2;
        activity = mainactivity;
        key = s;
        enabled = flag;
    }

    public ThemeChoiceTask(MainActivity mainactivity, boolean flag, String s, int i) {
        kind = i;
        activity = mainactivity;
        enabled = flag;
        key = s;
    }

    @Override
    public final boolean handle(TextUpdate textupdate) {
        switch (kind) {
        case 0:
            // enabled true writes "off" and false writes "hybrid", both through SettingApplier
            // kind 17 under the given key.
            activity.applyConfig("ambilight", key, enabled ? new SettingApplier(17, "off") : new SettingApplier(17, "hybrid"));
            return true;

        case 1:
            // When disabled, kind 1 does nothing and returns true.
            if (enabled) {
                ContextMenuPopup popup = activity.menuPopup;
                if (popup != null)
                    popup.dismiss();
                activity.setDisplayMode(1);
                // Posting to contentRows runs CommandRunnable2 after setDisplayMode's changes
                // reach the queue, not during them.
                activity.contentRows.post(new CommandRunnable2(2, activity, key));
                return false;
            }
            return true;

        default:
            activity.applyConfig("themes", key, new BoolSettingWriter(16, enabled));
            return true;
        }
    }
}
