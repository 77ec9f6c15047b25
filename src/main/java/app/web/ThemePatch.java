/*
 * Replaces the root's theme with a new object tagged with a fixed source. Both accents are
 * lowercased with Locale.ROOT. A null wallpaper leaves the stored wallpaper unchanged. user, host
 * and both accents must be non-null.
 */
package app.web;

import app.config.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThemePatch implements JsonPatch {
    public final String name;
    public final String mode;
    public final String accent;
    public final String accent2;
    public final JSONObject colors;
    public final String wallpaper;
    public final String user;
    public final String host;

    public ThemePatch(String name, String mode, String accent, String accent2, JSONObject colors, String wallpaper, String user, String host) {
        this.name = name;
        this.mode = mode; this.accent = accent; this.accent2 = accent2;
        this.colors = colors; this.wallpaper = wallpaper; this.user = user; this.host = host;
    }

    @Override
    public void apply2(JSONObject root) throws JSONException {
        // The whole theme object is replaced, so theme keys not set here are lost.
        root.put("theme", new JSONObject().put("name", name).put("mode", mode)
                .put("accent", accent.toLowerCase(java.util.Locale.ROOT))
                .put("accent2", accent2.toLowerCase(java.util.Locale.ROOT))
                .put("colors", colors).put("source", "omarchy-link"));
        if (wallpaper != null) root.put("wallpaper", wallpaper);
        // The prompt object is touched, or created, only when user or host is non-empty. Empty
        // values keep what is already stored.
        if (!user.isEmpty() || !host.isEmpty()) {
            JSONObject prompt = root.optJSONObject("prompt");
            if (prompt == null) prompt = Utils.createChildObject("prompt", root);
            if (!user.isEmpty()) prompt.put("user", user);
            if (!host.isEmpty()) prompt.put("host", host);
        }
    }
}
