/*
 * Builds an immutable colour palette for the UI from a theme object in the bundled
 * omarchy_themes.json asset, user overrides and a built-in default table. Each key is looked up in
 * the overrides first, then the theme, then the defaults. fromConfig loads the theme, merges the
 * config into overrides and stores the result in the static current field, which current()
 * otherwise fills lazily with defaults. applyTheme then walks a view tree and recolours text,
 * tints and backgrounds through mapColor. mapColor swaps each known default colour for the
 * matching colour of this palette.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThemePalette {
    public final String name;
    public final boolean light;
    public final int background;
    public final int darkBackground;
    public final int darkerBackground;
    public final int lighterBackground;
    public final int foreground;
    public final int brightForeground;
    public final int darkForeground;
    public final int accent;
    public final int brightMagenta;
    public final int cyan;
    public final int selection;
    public final int muted;
    public final int red;
    public final int yellow;
    public final int green;
    public final int blue;
    public final int magenta;
    public final int brightYellow;
    public final int focusBorder;
    public final int hyprlandActiveStart;
    public final int hyprlandActiveEnd;
    public final int hyprlandInactive;
    /**
     * Every key with a hex, rgb or rgba value, taken from the theme and then the overrides so that
     * override values replace theme values, plus any default key still missing.
     */
    public final JSONObject colors;
    /**
     * Readable text colour chosen by the contrast search in the constructor.
     */
    public final int contrastText;

    /**
     * Last-resort values used by lookupValue and resolveColor, and used to fill gaps in colors.
     */
    public static final String[][] defaultColors = new String[][]{
        {"accent", "#7aa2f7"},
        {"selection", "#292e42"},
        {"muted", "#414868"},
        {"background", "#1a1b26"},
        {"dark_background", "#13141c"},
        {"darker_background", "#0e0e14"},
        {"lighter_background", "#24283b"},
        {"foreground", "#a9b1d6"},
        {"dark_foreground", "#565f89"},
        {"light_foreground", "#b4bee6"},
        {"bright_foreground", "#c0caf5"},
        {"red", "#f7768e"},
        {"yellow", "#e0af68"},
        {"orange", "#eb927b"},
        {"green", "#9ece6a"},
        {"cyan", "#449dab"},
        {"blue", "#7aa2f7"},
        {"magenta", "#ad8ee6"},
        {"bright_yellow", "#ff9e64"},
        {"bright_cyan", "#0db9d7"},
        {"bright_magenta", "#bb9af7"}
    };

    /**
     * Cached "themes" object from the asset, loaded once inside the synchronized loadTheme.
     */
    public static JSONObject themesJson;
    /**
     * Volatile so that a palette set on one thread is seen by others; fromConfig and current()
     * assign it.
     */
    public static volatile ThemePalette current;

    public ThemePalette(String name, JSONObject embedded, JSONObject user) {
        this.name = name;
        // Only the exact string "light" switches to light mode, and the default is "dark".
        this.light = "light".equals(lookupValue(embedded, user, "mode", "dark"));

        // The accent also serves as the fallback colour for the active border below.
        int base = resolveColor("accent", embedded, user);
        accent = base;
        selection = resolveColor("selection", embedded, user);
        muted = resolveColor("muted", embedded, user);
        background = resolveColor("background", embedded, user);
        darkBackground = resolveColor("dark_background", embedded, user);
        darkerBackground = resolveColor("darker_background", embedded, user);
        lighterBackground = resolveColor("lighter_background", embedded, user);
        foreground = resolveColor("foreground", embedded, user);
        brightForeground = resolveColor("bright_foreground", embedded, user);
        resolveColor("light_foreground", embedded, user);
        darkForeground = resolveColor("dark_foreground", embedded, user);

        // The second accent comes from the override's _accent2, then bright_magenta, then magenta.
        // parseColor(0, ...) returns 0 for a missing or unparsable value, so 0 means "try the next
        // source"; "#000000" parses to 0xFF000000 and is kept.
        String accent2Hex = user != null ? user.optString("_accent2", null) : null;
        int accent2 = parseColor(0, accent2Hex);
        if (accent2 == 0) {
            String brightMagentaHex = lookupValue(embedded, user, "bright_magenta", null);
            accent2 = brightMagentaHex != null ? parseColor(0, brightMagentaHex) : 0;
            if (accent2 == 0) {
                accent2 = resolveColor("magenta", embedded, user);
            }
        }
        brightMagenta = accent2;

        red = resolveColor("red", embedded, user);
        yellow = resolveColor("yellow", embedded, user);

        // When lookupValue finds an orange value it takes precedence over bright_yellow; an orange
        // string that parseColor rejects falls back to the resolved bright_yellow.
        String orangeHex = lookupValue(embedded, user, "orange", null);
        brightYellow = orangeHex != null ? parseColor(resolveColor("bright_yellow", embedded, user), orangeHex)
                : resolveColor("bright_yellow", embedded, user);

        green = resolveColor("green", embedded, user);

        // The same precedence applies to cyan: a parsable bright_cyan replaces it.
        String brightCyanHex = lookupValue(embedded, user, "bright_cyan", null);
        cyan = brightCyanHex != null ? parseColor(resolveColor("cyan", embedded, user), brightCyanHex)
                : resolveColor("cyan", embedded, user);

        blue = resolveColor("blue", embedded, user);
        magenta = resolveColor("magenta", embedded, user);

        // Border strings hold one or two colours, optionally followed by an angle; parseBorder
        // splits them, with the accent as fallback.
        int[] activeBorder = parseBorder(base, lookupValue(embedded, user, "hyprland_active_border", null));
        hyprlandActiveStart = activeBorder[0];
        hyprlandActiveEnd = activeBorder[1];

        // Only the first inactive colour is kept; the constant is used when no value parses.
        int[] inactiveBorder = parseBorder(0xAA595959, lookupValue(embedded, user, "hyprland_inactive_border", null));
        hyprlandInactive = inactiveBorder[0];

        // With a theme-defined active border, focus uses its first colour; otherwise it uses the
        // foreground.
        focusBorder = lookupValue(embedded, user, "hyprland_active_border", null) != null
                ? hyprlandActiveStart : foreground;

        // Blend from the dark foreground towards the foreground until the text is readable on the background.
        int bestContrast = foreground;
        // Tries 21 blends, with t going from 0 (darkForeground) to 1 (foreground) in steps of
        // 0.05. The first blend whose contrast ratio against the background is at least 4.6 wins;
        // if none reaches it, the foreground is used.
        for (int step = 0; step <= 20; step++) {
            float t = step / 20f;
            int r = Math.round(((foreground >> 16) & 0xFF) * t + ((darkForeground >> 16) & 0xFF) * (1f - t));
            int g = Math.round(((foreground >> 8) & 0xFF) * t + ((darkForeground >> 8) & 0xFF) * (1f - t));
            int b = Math.round((foreground & 0xFF) * t + (darkForeground & 0xFF) * (1f - t));
            // The candidate is forced opaque; the alpha of the source colours is dropped.
            int candidate = b | (r << 16 | 0xFF000000 | g << 8);

            double luma1 = OmarchyUtils.luminance(candidate & 0xFFFFFF);
            double luma2 = OmarchyUtils.luminance(background & 0xFFFFFF);
            // Ratio of (lighter + 0.05) to (darker + 0.05); for example, luminances 0.5 and 0.01
            // give 0.55 / 0.06 ≈ 9.2, which passes.
            double contrast = (Math.max(luma1, luma2) + 0.05) / (Math.min(luma1, luma2) + 0.05);
            if (contrast >= 4.6) {
                bestContrast = candidate;
                break;
            }
        }
        contrastText = bestContrast;

        JSONObject palette = new JSONObject();
        for (JSONObject source : new JSONObject[]{embedded, user}) {
            if (source == null) continue;
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Underscore keys such as _accent2 and the mode setting are not colours.
                if (key.startsWith("_") || "mode".equals(key)) continue;

                String value = source.optString(key, "").trim().toLowerCase(Locale.ROOT);
                // Values are lowercased first, so only "#rrggbb" or rgb(...)/rgba(...) with 6 to 8
                // hex digits pass; anything else is left out of colors.
                if (!value.matches("#[0-9a-f]{6}|rgba?\\([0-9a-f]{6,8}\\)")) continue;
                try {
                    palette.put(key, value);
                } catch (JSONException ignored) {}
            }
        }

        // Defaults fill only keys that neither source supplied.
        for (int i = 0; i < defaultColors.length; i++) {
            String key = defaultColors[i][0];
            if (!palette.has(key)) {
                try {
                    palette.put(key, defaultColors[i][1]);
                } catch (JSONException ignored) {}
            }
        }
        colors = palette;
    }

    /**
     * Lazily builds a palette with no JSON sources, so every colour comes from defaultColors.
     */
    public static ThemePalette current() {
        ThemePalette theme = current;
        if (theme == null) {
            theme = new ThemePalette("tokyo-night", null, null);
            current = theme;
        }
        return theme;
    }

    public static int themeColor(int color) {
        return current().mapColor(color);
    }

    /**
     * A key present in a source wins even when its value is not a string, because optString
     * converts it. Keys missing everywhere and absent from defaultColors return fallback.
     */
    public static String lookupValue(JSONObject embedded, JSONObject user, String key, String fallback) {
        if (user != null && user.has(key)) {
            return user.optString(key);
        }
        if (embedded != null && embedded.has(key)) {
            return embedded.optString(key);
        }
        for (int i = 0; i < defaultColors.length; i++) {
            if (defaultColors[i][0].equals(key)) {
                return defaultColors[i][1];
            }
        }
        return fallback;
    }

    // Maps the built-in Tokyo Night colors to this theme's colors, keeping the original alpha.
    public final int mapColor(int color) {
        // Only the RGB part is matched; the input's alpha is kept, so 0x80A9B1D6 becomes the
        // foreground RGB with alpha 0x80. Colours not listed are returned unchanged.
        int alpha = color & 0xFF000000;
        int baseColor = color & 0xFFFFFF;
        int replacement;
        switch (baseColor) {
            case 0x0E0E14: replacement = darkerBackground; break;
            case 0x13141C: replacement = darkBackground; break;
            case 0x16161E:
            case 0x1A1B26: replacement = background; break;
            case 0x24283B: replacement = lighterBackground; break;
            case 0x292E42: replacement = selection; break;
            case 0x414868: replacement = muted; break;
            case 0x565F89: replacement = darkForeground; break;
            case 0x7AA2F7: replacement = accent; break;
            case 0x7DCFFF: replacement = cyan; break;
            case 0x7F88B3: replacement = contrastText; break;
            case 0x9ECE6A: replacement = green; break;
            case 0xA9B1D6: replacement = foreground; break;
            case 0xBB9AF7: replacement = brightMagenta; break;
            case 0xC0CAF5: replacement = brightForeground; break;
            case 0xE0AF68: replacement = yellow; break;
            case 0xF7768E: replacement = red; break;
            case 0xFF9E64: replacement = brightYellow; break;
            default: return color;
        }
        return (replacement & 0xFFFFFF) | alpha;
    }

    /**
     * "rgba(33ccffee) rgba(00ff99ee) 45deg" yields two colours; a second token ending in "deg" is
     * an angle, so the first colour is used twice. A second colour that fails to parse also falls
     * back to the first.
     */
    public static int[] parseBorder(int fallback, String value) {
        if (value == null || value.trim().isEmpty()) {
            return new int[]{fallback, fallback};
        }
        String[] parts = value.trim().split("\\s+");
        int first = parseColor(fallback, parts[0]);
        int second = parts.length > 1 && !parts[1].endsWith("deg")
                ? parseColor(first, parts[1]) : first;
        return new int[]{first, second};
    }

    public static int resolveColor(String key, JSONObject embedded, JSONObject user) {
        String fallback = null;
        for (int i = 0; i < defaultColors.length; i++) {
            if (defaultColors[i][0].equals(key)) {
                fallback = defaultColors[i][1];
            }
        }
        // The default string is parsed as the fallback, or opaque black for keys without a
        // default, and then the looked-up value is parsed over it.
        return parseColor(parseColor(0xFF000000, fallback), lookupValue(embedded, user, key, fallback));
    }

    /**
     * Accepts "#rrggbb" and "rgb(rrggbb)" as opaque colours, and "rgba(rrggbbaa)", which moves the
     * trailing alpha byte to the top: rgba(33ccffee) becomes 0xEE33CCFF. Null, other lengths or
     * bad hex return fallback.
     */
    public static int parseColor(int fallback, String value) {
        if (value == null) {
            return fallback;
        }

        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        try {
            if (trimmed.startsWith("#") && trimmed.length() == 7) {
                return Integer.parseInt(trimmed.substring(1), 16) | 0xFF000000;
            }
            if (trimmed.startsWith("rgb(") && trimmed.endsWith(")") && trimmed.length() == 11) {
                return Integer.parseInt(trimmed.substring(4, 10), 16) | 0xFF000000;
            }
            if (trimmed.startsWith("rgba(") && trimmed.endsWith(")") && trimmed.length() == 14) {
                long rgba = Long.parseLong(trimmed.substring(5, 13), 16);
                return (int) (((rgba & 0xFF) << 24) | (rgba >>> 8));
            }
        } catch (NumberFormatException ignored) {}
        return fallback;
    }

    public static int withAlpha(float alpha, int color) {
        // alpha is a 0 to 1 fraction; 0.08 rounds to 20 (0x14), and the colour's own alpha is
        // replaced.
        return Math.round(alpha * 255f) << 24 | (0xFFFFFF & color);
    }

    /**
     * Reads the whole asset once, sizing the buffer from available(), then returns the named
     * theme. Any failure, or a name that is not present, returns null.
     */
    public static synchronized JSONObject loadTheme(Context context, String themeName) {
        try {
            if (themesJson == null) {
                InputStream input = context.getAssets().open("omarchy_themes.json");
                try {
                    int size = input.available();
                    byte[] buffer = new byte[size];
                    int offset = 0;
                    while (offset < size) {
                        int read = input.read(buffer, offset, size - offset);
                        if (read < 0) break;
                        offset += read;
                    }
                    themesJson = new JSONObject(new String(buffer, 0, offset, StandardCharsets.UTF_8))
                            .getJSONObject("themes");
                } finally {
                    input.close();
                }
            }
            return themesJson.optJSONObject(themeName);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String[] listThemeNames(Context context) {
        // This call only fills the themesJson cache; if loading fails the result is an empty
        // array.
        loadTheme(context, "tokyo-night");
        ArrayList names = new ArrayList();
        if (themesJson != null) {
            Iterator<String> keys = themesJson.keys();
            while (keys.hasNext()) {
                names.add(keys.next());
            }
        }
        Collections.sort(names);
        return (String[]) names.toArray(new String[0]);
    }

    /**
     * A name missing from the asset keeps its name but takes its colours from tokyo-night. Config
     * colours, accent, accent2 (stored as _accent2, which the constructor reads first) and mode
     * become the override source, and the new palette becomes current.
     */
    public static ThemePalette fromConfig(Context context, JSONObject config) {
        String name = config != null ? config.optString("name", "last-horizon").trim() : "last-horizon";
        JSONObject embedded = loadTheme(context, name);
        if (embedded == null) {
            embedded = loadTheme(context, "tokyo-night");
        }

        JSONObject customColors = config != null ? config.optJSONObject("colors") : null;
        JSONObject overrides = new JSONObject();
        try {
            if (customColors != null) {
                Iterator<String> keys = customColors.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    overrides.put(key, customColors.get(key));
                }
            }
            if (config != null && config.has("accent")) {
                overrides.put("accent", config.optString("accent"));
            }
            if (config != null && config.has("accent2")) {
                overrides.put("_accent2", config.optString("accent2"));
            }
            if (config != null && config.has("mode")) {
                overrides.put("mode", config.optString("mode"));
            }
        } catch (Exception ignored) {}

        return current = new ThemePalette(name, embedded, overrides);
    }

    public static void applyTheme(View view) {
        ThemePalette palette = current();

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            ColorStateList textColors = textView.getTextColors();
            // Stateful lists are rebuilt through retintColors and single colours go through
            // mapColor; a null list is left alone.
            if (textColors == null || textColors.isStateful()) {
                if (textColors != null) {
                    textView.setTextColor(palette.retintColors(textColors));
                }
            } else {
                textView.setTextColor(palette.mapColor(textColors.getDefaultColor()));
            }

            // Text shadows are removed only in light mode.
            if (textView.getShadowColor() != Color.TRANSPARENT && palette.light) {
                textView.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
            }
        }

        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            if (imageView.getImageTintList() != null) {
                imageView.setImageTintList(palette.retintColors(imageView.getImageTintList()));
            }
        }

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            ColorStateList drawableTint = textView.getCompoundDrawableTintList();
            if (drawableTint != null) {
                textView.setCompoundDrawableTintList(palette.retintColors(drawableTint));
            }
        }

        Object tag = view.getTag();
        float density = view.getResources().getDisplayMetrics().density;

        // A "control" tag gets a freshly built state background and a "popup" tag gets an opaque
        // background with an active-border outline; other views keep their own background.
        if ("control".equals(tag)) {
            view.setBackground(palette.buildControlDrawable(density));
        } else if ("popup".equals(tag)) {
            GradientDrawable popup = new GradientDrawable();
            popup.setColor(withAlpha(1f, palette.background));
            popup.setStroke(Math.round(2f * density), palette.hyprlandActiveStart);
            view.setBackground(popup);
        } else {
            Drawable background = view.getBackground();
            if (background != null) {
                // mutate() gives this view its own drawable state, so recolouring does not reach
                // other views that share the same resource.
                palette.retintDrawable(background.mutate());
            }
        }

        // Recurses depth-first so the whole subtree takes the palette.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTheme(group.getChildAt(i));
            }
        }
    }

    /**
     * Recolours fills in place: a ColorDrawable's colour, a GradientDrawable's fill (not its
     * stroke), every child of a DrawableContainer, and every layer of a LayerDrawable, each
     * mutated first. Other drawable types are left unchanged.
     */
    public final void retintDrawable(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) drawable;
            colorDrawable.setColor(mapColor(colorDrawable.getColor()));
            return;
        }

        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradient = (GradientDrawable) drawable;
            ColorStateList colorList = gradient.getColor();
            if (colorList != null) {
                gradient.setColor(colorList.isStateful()
                        ? retintColors(colorList)
                        : ColorStateList.valueOf(mapColor(colorList.getDefaultColor())));
            }
            return;
        }

        if (drawable instanceof DrawableContainer) {
            Drawable.ConstantState constantState = drawable.getConstantState();
            if (constantState instanceof DrawableContainer.DrawableContainerState) {
                Drawable[] children = ((DrawableContainer.DrawableContainerState) constantState).getChildren();
                for (Drawable child : children) {
                    if (child != null) {
                        retintDrawable(child.mutate());
                    }
                }
            }
            return;
        }

        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                retintDrawable(layers.getDrawable(i).mutate());
            }
        }
    }

    /**
     * Reduces the list to focused, activated, selected and a default entry, each mapped through
     * mapColor; any other state of the original resolves to the default entry.
     */
    public final ColorStateList retintColors(ColorStateList original) {
        int[][] states = new int[][]{
            {android.R.attr.state_focused},
            {android.R.attr.state_activated},
            {android.R.attr.state_selected},
            {}
        };
        int[] colors = new int[states.length];
        for (int i = 0; i < states.length; i++) {
            colors[i] = mapColor(original.getColorForState(states[i], original.getDefaultColor()));
        }
        return new ColorStateList(states, colors);
    }

    /**
     * Focused and selected share one look, held in separate drawable copies, with a faint
     * foreground fill and a stroke of at least 1 px. Every other state is transparent.
     */
    public final StateListDrawable buildControlDrawable(float density) {
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(withAlpha(0.08f, foreground));
        normal.setStroke(Math.max(1, Math.round(density)), withAlpha(0.25f, foreground));
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, normal);
        states.addState(new int[]{android.R.attr.state_selected}, normal.getConstantState().newDrawable().mutate());
        states.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return states;
    }
}
