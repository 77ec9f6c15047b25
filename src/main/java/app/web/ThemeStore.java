/*
 * Stores custom themes as directories under the data directory's themes folder, each holding a
 * rebuilt theme.json and a backgrounds folder of images. importTheme is the write path: it stages
 * a ZIP into a hidden temp directory, checking each entry's name, count, leading bytes and a
 * shared byte budget, then rebuilds theme.json through buildThemeJson and swaps the staged
 * directory onto the theme name. The read paths only count directories whose names fit
 * SLUG_PATTERN, so the dot-prefixed working directories stay out of listings and size totals.
 * applyTheme copies a stored theme into the config and picks a wallpaper.
 */
package app.web;

import app.ui.OmarchyUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom themes: themes/&lt;name&gt;/theme.json + backgrounds/*, sanitized
 * and imported as a ZIP. Cap: 50 MB in total on the TV.
 */
public abstract class ThemeStore {

    /**
     * Theme names are 1 to 40 characters and start with a lowercase letter or digit, so "my-theme"
     * passes while "-x" and ".in-ab12" fail; the leading-dot rule is what hides staging and backup
     * directories.
     */
    public static final Pattern SLUG_PATTERN = Pattern.compile("^[a-z0-9][a-z0-9-]{0,39}$");
    /**
     * Allows 1 to 64 characters before the extension, with no slash, and a lowercase extension
     * only, so "Sunset_01.JPG" is rejected.
     */
    public static final Pattern BACKGROUND_NAME_PATTERN =
            Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]{0,63}\\.(jpg|jpeg|png|webp)$");
    /** #rrggbb in hex digits. */
    public static final Pattern COLOR_PATTERN = Pattern.compile("^#[0-9a-fA-F]{6}$");

    /** The directory holding all custom themes. */
    public static File themesDir(File data) {
        return new File(data, "themes");
    }

    /** The custom-theme names usable on the TV, sorted. */
    public static String[] listThemeNames(File dataDir) {
        // listFiles returns null when the themes directory is missing or unreadable; the check
        // below turns that into an empty array.
        File[] dirs = themesDir(dataDir).listFiles();
        List<String> names = new ArrayList<>();
        if (dirs != null) {
            for (File directory : dirs) {
                // A directory counts only with a slug name and a theme.json file, so half-built or
                // staging directories never appear.
                if (directory.isDirectory()
                        && SLUG_PATTERN.matcher(directory.getName()).matches()
                        && new File(directory, "theme.json").isFile()) {
                    names.add(directory.getName());
                }
            }
        }
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    /**
     * Puts the custom theme into the config and, if the theme has backgrounds,
     * picks one of them by index as the wallpaper.
     */
    public static void applyTheme(File dataDir, String name, int shutters,
                           JSONObject config) throws IOException, JSONException {
        File directory = new File(themesDir(dataDir), name);
        // The theme JSON is parsed before the config is touched, so a read or parse failure leaves
        // the config unchanged.
        JSONObject themeJson = new JSONObject(new String(
                OmarchyUtils.readFileBytes(new File(directory, "theme.json")),
                StandardCharsets.UTF_8));
        // Only the copy placed in the config gets the source tag; theme.json on disk is not
        // rewritten.
        themeJson.put("source", "custom");
        config.put("theme", themeJson);
        File[] images = listBackgrounds(dataDir, name);
        if (images.length > 0) {
            // floorMod keeps the index in range for any shutters value: with 3 images, shutters 7
            // picks index 1 and shutters -1 picks index 2.
            config.put("wallpaper",
                    images[Math.floorMod(shutters, images.length)].getAbsolutePath());
        }
    }

    /**
     * Imports a theme ZIP: unzips into a hidden temp dir, then moves an existing
     * theme of the same name aside and renames the temp dir onto the final name.
     * Validates magic bytes, paths, types and sizes as it unzips.
     */
    public static JSONObject importTheme(File dataDir, String name, File zipFile)
            throws RequestException, IOException {
        // The name is checked before any directory is created, so a bad name leaves nothing
        // behind.
        if (!SLUG_PATTERN.matcher(name).matches()) {
            throw new RequestException("bad_name", 400,
                    "theme name: [a-z0-9-], at most 40");
        }
        // The budget leaves out the theme being replaced.
        long remaining = 52428800L - usedBytesExcluding(dataDir, name);
        File themes = themesDir(dataDir);
        if (!themes.isDirectory() && !themes.mkdirs()) {
            throw new IOException("no themes dir");
        }
        // A random hex suffix gives each import its own staging directory, and the leading dot
        // keeps it out of listings and usage totals.
        File temp = new File(themes, ".in-" + CryptoUtil.toHex(CryptoUtil.randomBytes(6)));
        File backgrounds = new File(temp, "backgrounds");
        if (!backgrounds.mkdirs()) {
            throw new IOException("mkdir");
        }
        // keep turns true only after temp has been renamed onto the final name; until then the
        // finally block deletes the staging directory on any exception.
        boolean keep = false;
        try {
            JSONObject themeJson = null;
            int images = 0;
            // Counts background bytes across all entries against remaining; theme.json bytes are
            // not counted.
            long written = 0;
            List<String> seen = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
                ZipEntry entry;
                byte[] buffer = new byte[65536];
                while ((entry = zip.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    if (entry.isDirectory()) {
                        // Only a "backgrounds/" folder record is allowed; files still work without
                        // it because they are matched by name prefix.
                        if (!entryName.equals("backgrounds/")) {
                            throw new RequestException("bad_zip", 400,
                                    "unexpected folder " + entryName);
                        }
                        continue;
                    }
                    if (seen.contains(entryName)) {
                        throw new RequestException("bad_zip", 400, "duplicate " + entryName);
                    }
                    seen.add(entryName);
                    // theme.json is only collected in memory and parsed; what reaches disk is the
                    // rebuilt object from buildThemeJson.
                    if (entryName.equals("theme.json")) {
                        ByteArrayOutputStream collector = new ByteArrayOutputStream();
                        int read;
                        while ((read = zip.read(buffer)) > 0) {
                            collector.write(buffer, 0, read);
                            // The check runs after each write, so the limit applies to
                            // decompressed bytes, whatever size the ZIP header declares.
                            if (collector.size() > 64 * 1024) {
                                throw new RequestException("too_large", 413,
                                        "theme.json over 64 KiB");
                            }
                        }
                        try {
                            themeJson = new JSONObject(new String(collector.toByteArray(),
                                    StandardCharsets.UTF_8));
                        } catch (JSONException error) {
                            throw new RequestException("bad_theme", 400, "theme.json is not JSON");
                        }
                        continue;
                    }
                    // A null shortName means the entry is outside backgrounds/; nested paths also
                    // fail because the name pattern has no slash.
                    String shortName = entryName.startsWith("backgrounds/")
                            ? entryName.substring("backgrounds/".length()) : null;
                    if (shortName == null
                            || !BACKGROUND_NAME_PATTERN.matcher(shortName).matches()
                            || shortName.contains("..")) {
                        throw new RequestException("bad_zip", 400,
                                "unsafe or unexpected entry");
                    }
                    // The count rises before writing, so the 33rd image fails the import.
                    if (++images > 32) {
                        throw new RequestException("too_many", 413, "at most 32 backgrounds");
                    }
                    String ending = shortName.substring(shortName.lastIndexOf('.') + 1)
                            .toLowerCase(Locale.ROOT);
                    File target = new File(backgrounds, shortName);
                    // A second guard: the canonical target must lie inside the backgrounds
                    // directory, and the trailing separator stops a sibling such as "backgrounds2"
                    // from passing the prefix test.
                    if (!target.getCanonicalPath().startsWith(backgrounds.getCanonicalPath()
                            + File.separator)) {
                        throw new RequestException("bad_zip", 400, "path");
                    }
                    // read may return fewer bytes than asked, so this loops until 12 bytes or
                    // entry end; a short entry leaves headLength small and the signature check
                    // then fails.
                    byte[] head = new byte[12];
                    int headLength = 0;
                    while (headLength < 12) {
                        int read = zip.read(head, headLength, 12 - headLength);
                        if (read <= 0) {
                            break;
                        }
                        headLength += read;
                    }
                    if (!matchesImageSignature(headLength, ending, head)) {
                        throw new RequestException("bad_image", 415,
                                shortName + ": content is not " + ending);
                    }
                    try (OutputStream out = new FileOutputStream(target)) {
                        // The header bytes were already taken from the stream, so they go first to
                        // keep the file complete, and they count towards the budget.
                        out.write(head, 0, headLength);
                        written += headLength;
                        int read;
                        while ((read = zip.read(buffer)) > 0) {
                            written += read;
                            // Checking per chunk stops an oversized entry while streaming instead
                            // of after it is fully written.
                            if (written > remaining) {
                                throw new RequestException("too_large", 413,
                                        "themes on the TV: at most 50 MB in total");
                            }
                            out.write(buffer, 0, read);
                        }
                    }
                    // Covers the case where the header bytes alone push written past remaining,
                    // since the loop checks only after body reads.
                    if (written > remaining) {
                        throw new RequestException("too_large", 413,
                                "themes on the TV: at most 50 MB in total");
                    }
                }
            } catch (ZipException error) {
                // Malformed ZIP data maps to a 400; other IOExceptions propagate to the caller.
                throw new RequestException("bad_zip", 400, "not a ZIP");
            }
            // An empty ZIP, or one with only backgrounds, ends here.
            if (themeJson == null) {
                throw new RequestException("bad_theme", 400, "theme.json missing");
            }
            JSONObject clean = buildThemeJson(name, themeJson);
            try (OutputStream out = new FileOutputStream(new File(temp, "theme.json"))) {
                out.write(clean.toString().getBytes(StandardCharsets.UTF_8));
            }
            File finalDir = new File(themes, name);
            File backup = new File(themes, ".old-" + name);
            // The old theme is moved aside, not deleted, so it can be put back if the next rename
            // fails.
            if (finalDir.exists() && !finalDir.renameTo(backup)) {
                throw new IOException("rename old");
            }
            // If the staged directory cannot take the final name, the backup is renamed back and
            // finally removes temp.
            if (!temp.renameTo(finalDir)) {
                backup.renameTo(finalDir);
                throw new IOException("rename");
            }
            keep = true;
            // The backup is deleted only once the new directory is in place.
            deleteRecursively(backup);
            return describeTheme(finalDir);
        } finally {
            if (!keep) {
                deleteRecursively(temp);
            }
        }
    }

    /** Rebuilds theme.json from known fields; drops everything else. */
    public static JSONObject buildThemeJson(String name, JSONObject source)
            throws RequestException {
        try {
            JSONObject colors = new JSONObject();
            JSONObject sourceColors = source.optJSONObject("colors");
            if (sourceColors != null) {
                Iterator<String> keys = sourceColors.keys();
                // At most 64 colours are kept; iteration stops once 64 valid ones are collected.
                while (keys.hasNext() && colors.length() < 64) {
                    String key = keys.next();
                    String value = sourceColors.optString(key, "");
                    // Keys must be 1 to 32 of lowercase letters, digits or underscore and values
                    // #rrggbb; anything else is dropped without error.
                    if (key.matches("[a-z0-9_]{1,32}")
                            && COLOR_PATTERN.matcher(value).matches()) {
                        colors.put(key, value.toLowerCase(Locale.ROOT));
                    }
                }
            }
            // accent falls back to colors.accent, and an invalid or missing value fails the
            // import: {"colors":{"accent":"#FFAA00"}} yields "#ffaa00".
            String accent = source.optString("accent", colors.optString("accent", ""));
            if (!COLOR_PATTERN.matcher(accent).matches()) {
                throw new RequestException("bad_theme", 400, "accent must be #rrggbb");
            }
            // accent2 falls back to colors.color4, then to accent, and an invalid value is
            // replaced by accent instead of failing.
            String accent2 = source.optString("accent2", colors.optString("color4", accent));
            if (!COLOR_PATTERN.matcher(accent2).matches()) {
                accent2 = accent;
            }
            // mode is "light" only for exactly "light"; anything else, missing included, becomes
            // "dark", and name always comes from the import, not the file.
            return new JSONObject()
                    .put("name", name)
                    .put("mode", "light".equals(source.optString("mode")) ? "light" : "dark")
                    .put("accent", accent.toLowerCase(Locale.ROOT))
                    .put("accent2", accent2.toLowerCase(Locale.ROOT))
                    .put("colors", colors);
        } catch (JSONException error) {
            throw new RequestException("bad_theme", 400, error.getMessage());
        }
    }

    /** The theme's backgrounds, sorted. */
    public static File[] listBackgrounds(File dataDir, String name) {
        // A missing theme or backgrounds directory gives null, returned below as an empty array.
        File[] files = new File(new File(themesDir(dataDir), name), "backgrounds")
                .listFiles((dir, file) -> file.matches(".+\\.(jpg|jpeg|png|webp)"));
        if (files == null) {
            return new File[0];
        }
        // File ordering follows the path names; a stable order matters because applyTheme picks a
        // wallpaper by index.
        Arrays.sort(files);
        return files;
    }

    /**
     * Builds the list payload: one description per valid theme, total usage and the cap; passing
     * null to usedBytesExcluding excludes nothing.
     */
    public static JSONObject themesOverview(File dataDir) throws JSONException {
        JSONArray themes = new JSONArray();
        for (String teil : listThemeNames(dataDir)) {
            themes.put(describeTheme(new File(themesDir(dataDir), teil)));
        }
        return new JSONObject()
                .put("themes", themes)
                .put("used", usedBytesExcluding(dataDir, null))
                .put("cap", 52428800L);
    }

    /** Does the file content really belong to the declared image type. */
    public static boolean matchesImageSignature(int headLength, String ending, byte[] head) {
        // ending must already be lowercase; "JPG" falls to default and returns false.
        switch (ending) {
            case "jpg":
            case "jpeg":
                // Bytes are signed in Java, so & 0xff is needed to compare against 0xff and 0xd8;
                // JPEG files start FF D8 FF.
                return headLength >= 3 && (head[0] & 0xff) == 0xff
                        && (head[1] & 0xff) == 0xd8 && (head[2] & 0xff) == 0xff;
            case "png":
                // Checks the full 8-byte PNG signature.
                return headLength >= 8 && (head[0] & 0xff) == 0x89 && head[1] == 'P'
                        && head[2] == 'N' && head[3] == 'G' && head[4] == '\r'
                        && head[5] == '\n' && head[6] == 0x1a && head[7] == '\n';
            case "webp":
                // WebP is a RIFF container: "RIFF" at bytes 0-3 and "WEBP" at 8-11; the size field
                // at 4-7 is not checked.
                return headLength >= 12 && head[0] == 'R' && head[1] == 'I'
                        && head[2] == 'F' && head[3] == 'F' && head[8] == 'W'
                        && head[9] == 'E' && head[10] == 'B' && head[11] == 'P';
            default:
                return false;
        }
    }

    /** Sum of all theme sizes, except for the one being overwritten. */
    public static long usedBytesExcluding(File dataDir, String except) {
        // Sums every slug-named directory except the excluded name, so staging and backup
        // directories are not counted.
        File[] files = themesDir(dataDir).listFiles();
        long total = 0;
        if (files != null) {
            for (File directory : files) {
                if (directory.isDirectory() && !directory.getName().equals(except)
                        && SLUG_PATTERN.matcher(directory.getName()).matches()) {
                    total += sizeBytes(directory);
                }
            }
        }
        return total;
    }

    public static JSONObject describeTheme(File directory) {
        try {
            JSONArray backgrounds = new JSONArray();
            // themes/<name>/ sits two levels below the data dir.
            File tvData = directory.getParentFile().getParentFile();
            File[] files = listBackgrounds(tvData, directory.getName());
            for (File file : files) {
                backgrounds.put(file.getName());
            }
            return new JSONObject()
                    .put("name", directory.getName())
                    .put("bytes", sizeBytes(directory))
                    .put("backgrounds", backgrounds);
        } catch (JSONException error) {
            // A JSON error yields an empty object instead of an exception, so one theme cannot
            // break themesOverview.
            return new JSONObject();
        }
    }

    public static long sizeBytes(File node) {
        // Recursively sums file lengths; an unreadable directory contributes 0.
        if (node.isFile()) {
            return node.length();
        }
        long sum = 0;
        File[] children = node.listFiles();
        if (children != null) {
            for (File child : children) {
                sum += sizeBytes(child);
            }
        }
        return sum;
    }

    public static boolean deleteRecursively(File node) {
        // Children are deleted first because File.delete fails on a non-empty directory; the
        // return value reports only the top node, and a missing node gives false.
        if (node.isDirectory()) {
            File[] children = node.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return node.delete();
    }
}
