/*
 * Handles an action by asking the activity to apply the stored theme name under "themes". It
 * passes along a TaskCallback built from the folder, path and mode, then calls notifyTv with the
 * theme path. handle returns true in every case.
 */
package app.ui;

import com.dorravio.home.MainActivity;

import java.io.File;

public final class ThemeApplier implements ActionHandler {
    public final MainActivity activity;
    public final String themeName;
    public final File folder;
    public final String themePath;
    public final int mode;

    public ThemeApplier(MainActivity activity, String themeName, File folder, String themePath, int mode) { this.activity = activity; this.themeName = themeName; this.folder = folder; this.themePath = themePath; this.mode = mode; }

    @Override public boolean handle(TextUpdate ctx) {
        String relative = "themes";
        String value = themeName;
		activity.applyConfig(relative, value, new TaskCallback(folder, themePath, mode, 0));
		activity.notifyTv(themePath);
		return true;
	}
}
