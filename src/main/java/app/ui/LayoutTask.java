/*
 * Applies a layout scale setting when an action fires. The scale comes from MainActivity.scaleFor
 * with the stored scales and the current setting. Kind 0 uses fontScale and applyPreset; any other
 * kind uses tileScale and applyConfig. Both write under "layout" with key as the setting name.
 */
package app.ui;

import com.dorravio.home.MainActivity;

public final class LayoutTask implements ActionHandler {
    public final int kind;
    public final MainActivity activity;
    public final Float[] scales;
    public final TvSettings settings;
    public final String key;

    public LayoutTask(MainActivity activity, Float[] scales, TvSettings settings, String key, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.scales = scales;
        this.settings = settings;
        this.key = key;
    }

    @Override // app.ui.ActionHandler
    public final boolean handle(TextUpdate context) {
        String str = this.key;
        Float[] fArr = this.scales;
        TvSettings tvSettings = this.settings;
        MainActivity mainActivity = this.activity;
        // The ScaleSetting tag, 0 for font and 1 for tile, travels with the scale; the handler
        // always reports the action handled.
        switch (this.kind) {
            case 0: {
                mainActivity.applyPreset("layout", str, new ScaleSetting(MainActivity.scaleFor(fArr, tvSettings.fontScale), 0));
                return true;
            }
            default: {
                mainActivity.applyConfig("layout", str, new ScaleSetting(MainActivity.scaleFor(fArr, tvSettings.tileScale), 1));
                return true;
            }
        }
    }
}
