/*
 * Menu action that reads one current value from TvSettings, picks the next value from levels and
 * hands it to MainActivity.applyConfig with a SettingWriter. The config section and the setting
 * both depend on mode. Mode 0 covers ambilight brightness, 1 the screensaver idle seconds, 2
 * layout gaps and 3 layout border. Any other mode covers layout transparency. handle returns true
 * for every mode.
 */
package app.ui;

import com.dorravio.home.MainActivity;

/** Menu action that steps one numeric setting to its next value and applies it. */
public final class LayoutPickerAction implements ActionHandler {
    public final MainActivity activity;
    public final String label;
    public final Integer[] levels;
    public final TvSettings settings;

    public final int mode;

    /**
     * This constructor always builds mode 0, the ambilight brightness step.
     */
    public LayoutPickerAction(MainActivity activity, TvSettings settings, Integer[] levels, String label) {
        this.mode = 0;
        this.activity = activity;
        this.settings = settings;
        this.levels = levels;
        this.label = label;
    }
    public LayoutPickerAction(MainActivity mainActivity, Integer[] levels, TvSettings tvSettings, String payload, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.levels = levels;
        this.settings = tvSettings;
        this.label = payload;
    }

    @Override
    public boolean handle(TextUpdate textUpdate) {
        String payload = this.label;
        Integer[] levels = this.levels;
        TvSettings tvSettings = this.settings;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                int i2 = tvSettings.ambilightBrightness;
                // First level above the current one, else wrap to the first.
                int next = levels[0];
                // Reads exactly seven entries, so levels needs at least seven elements or this
                // throws ArrayIndexOutOfBoundsException. It also expects them in ascending order.
                // With levels 10, 20 … 70, a brightness of 25 gives 30, and a brightness of 70
                // finds nothing larger and gives 10.
                for (int i3 = 0; i3 < 7; i3++) {
                    if (levels[i3].intValue() > i2) {
                        next = levels[i3];
                        break;
                    }
                }
                mainActivity.applyConfig("ambilight", payload, new SettingWriter(next, 2));
                break;
            case 1:
                // The current value is boxed for nextInCycle and the result is unboxed again. Each
                // setting passes its own SettingWriter code: 4 here, then 7, 3 and 9 below, and 2
                // for brightness.
                mainActivity.applyConfig("screensaver", payload, new SettingWriter(MainActivity.nextInCycle(levels, Integer.valueOf(tvSettings.idleSec)).intValue(), 4));
                break;
            case 2:
                mainActivity.applyConfig("layout", payload, new SettingWriter(MainActivity.nextInCycle(levels, Integer.valueOf(tvSettings.gaps)).intValue(), 7));
                break;
            case 3:
                mainActivity.applyConfig("layout", payload, new SettingWriter(MainActivity.nextInCycle(levels, Integer.valueOf(tvSettings.border)).intValue(), 3));
                break;
            default:
                mainActivity.applyConfig("layout", payload, new SettingWriter(MainActivity.nextInCycle(levels, Integer.valueOf(tvSettings.transparency)).intValue(), 9));
                break;
        }
        return true;
    }
}
