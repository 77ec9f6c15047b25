/*
 * When this entry is selected, it writes the option after index, wrapping to the first, into the
 * wallpaper config under key.
 */
package app.ui;

import com.dorravio.home.MainActivity;

/**
 * Cycles the wallpaper setting to the option after {@code index}.
 */
public final class WallpaperChoice implements ActionHandler {
    public final MainActivity activity;
    public final int index;
    public final String[] options;
    public final String key;

    public WallpaperChoice(MainActivity activity, int index, String[] options, String key) {
        this.activity = activity;
        this.index = index;
        this.options = options;
        this.key = key;
    }

    @Override
    public final boolean handle(TextUpdate t) {
        MainActivity a = activity;
        int cur = index;
        // With three options and index 2, next wraps to 0. Only this position is written, through
        // a SettingWriter whose second argument selects the field.
        int next = (cur + 1) % options.length;
        SettingWriter writer = new SettingWriter(next, 5);
        a.applyConfig("wallpaper", key, writer);
        return true;
    }
}
