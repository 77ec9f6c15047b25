package app.web;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts background file names (mode 0) or wallpaper JPEGs (any other mode). */
public final class FileNameFilter implements FilenameFilter {

    public final int mode;

    public FileNameFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean accept(File dir, String name) {
        // Mode 0 uses ThemeStore.BACKGROUND_NAME_PATTERN. Every other mode, including negatives,
        // needs a case-sensitive "wallpaper-" prefix and ".jpg" suffix.
        switch (mode) {
            case 0:
                return ThemeStore.BACKGROUND_NAME_PATTERN
                        .matcher(name).matches();
            default:
                return name.startsWith("wallpaper-")
                        && name.endsWith(".jpg");
        }
    }
}
