/*
 * Handles one settings row action, picked by kind: it works out the next value from the current
 * model and passes a writer for it to the activity under a config section. Every case returns
 * true, so the update always counts as handled.
 */
package app.ui;

import android.widget.Toast;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

public final class SettingsAction2 implements ActionHandler {
    public final int kind;
    public final MainActivity activity;
    public final TvSettings model;
    /**
     * Setting key passed through unchanged to applyConfig or applyPreset.
     */
    public final String value;

    public SettingsAction2(MainActivity activity, TvSettings model, String value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.model = model;
        this.value = value;
    }

    @Override
    public final boolean handle(TextUpdate update) {
        String key = value;
        TvSettings model = this.model;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                // Moves to the next entry of the size cycle after the current app size.
                String next = MainActivity.nextInCycle(TvSettings.appSizes, model.appSize);
                activity.applyConfig("layout", key, new SettingApplier(16, next));
                return true;
            case 1:
                String next2 = MainActivity.nextInCycle(OmarchyUtils.lightModes, model.wallpaperDim);
                activity.applyConfig("layout", key, new SettingWriter3(9, next2));
                return true;
            case 2:
                // Cases 2 to 5 each flip one boolean theme setting and store it with a writer that
                // differs only in its code.
                boolean nextValue = !model.randomTheme;
                activity.applyConfig("themes", key, new BoolSettingWriter(22, nextValue));
                return true;
            case 3:
                boolean nextValue2 = !model.randomWallpaper;
                activity.applyConfig("themes", key, new BoolSettingWriter(28, nextValue2));
                return true;
            case 4:
                boolean nextValue3 = !model.syncPcWallpaper;
                activity.applyConfig("themes", key, new BoolSettingWriter(27, nextValue3));
                return true;
            case 5:
                boolean nextValue4 = !model.themeToPc;
                activity.applyConfig("themes", key, new BoolSettingWriter(3, nextValue4));
                return true;
            case 6:
                String[] langCycle2 = TvSettings.languages;
                String currentLanguage = model.language;
                String nextLang2;
                // Null or "auto" moves to the first language, a match moves to the entry after it
                // (ignoring case), and a match on the last entry or no match falls back to "auto",
                // closing the cycle.
                if (currentLanguage != null) {
                    // An unknown language falls back to "auto"
                    nextLang2 = "auto";
                    if (!"auto".equals(currentLanguage)) {
                        for (int idx = 0; idx < 23; idx++) {
                            if (langCycle2[idx].equalsIgnoreCase(currentLanguage)) {
                                if (idx + 1 < 23) {
                                    nextLang2 = langCycle2[idx + 1];
                                }
                                break;
                            }
                        }
                    } else {
                        nextLang2 = langCycle2[0];
                    }
                } else {
                    nextLang2 = langCycle2[0];
                }
                // The language goes through applyPreset under "launcher", not applyConfig.
                activity.applyPreset("launcher", key, new SettingApplier(29, nextLang2));
                return true;
            default:
                boolean nextValue5 = !model.pcPower;
                activity.applyConfig("launcher", key, new BoolSettingWriter(6, nextValue5));
                // The toggle is saved either way; a toast warns only when turning the option on
                // while no PC MAC address is stored.
                if (nextValue5 && model.pcMac.isEmpty()) {
                    Toast.makeText(activity, R.string.toast_pc_mac_missing, Toast.LENGTH_LONG).show();
                }
                return true;
        }
    }
}
