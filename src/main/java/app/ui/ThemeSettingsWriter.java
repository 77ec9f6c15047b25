/*
 * Writes a theme chosen on the TV into a JSON settings object. It can also record that change in a
 * log with the current time. apply2 replaces the theme entry with name, source "tv" and any valid
 * accent colors, then sets wallpaper_bg to 0. handle passes the same name and settings to
 * ShiftUtil.addLogEntry.
 */
package app.ui;

import java.util.Locale;

import app.web.JsonPatch;
import app.web.ShiftException;
import app.web.ShiftUtil;
import app.web.ThemeStore;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThemeSettingsWriter implements JsonHandler, JsonPatch {
    public final String name;
    public final JSONObject settings;

    public ThemeSettingsWriter(String s, JSONObject jsonobject) {
        name = s;
        settings = jsonobject;
    }

    @Override
    public void handle(JSONObject jsonobject) throws ShiftException, JSONException {
        long l = System.currentTimeMillis();
        // The time is read once here, so the log entry carries the moment handle was called.
        ShiftUtil.addLogEntry(jsonobject, name, settings, l);
    }

    @Override
    public void apply2(JSONObject jsonobject) throws JSONException {
        JSONObject jsonobject1 = (new JSONObject()).put("name", name).put("source", "tv");
        String s = settings.optString("accent", "");
        // A color is copied only if it matches ThemeStore.COLOR_PATTERN, and it is lower-cased
        // with Locale.ROOT so results do not change with the device language. A value the pattern
        // rejects is simply left out.
        if (ThemeStore.COLOR_PATTERN.matcher(s).matches())
            jsonobject1.put("accent", settings.optString("accent").toLowerCase(Locale.ROOT));
        if (ThemeStore.COLOR_PATTERN.matcher(settings.optString("accent2", "")).matches())
            jsonobject1.put("accent2", settings.optString("accent2").toLowerCase(Locale.ROOT));
        // The whole theme object is replaced, so fields of an earlier theme, such as an old
        // accent2, do not carry over.
        jsonobject.put("theme", jsonobject1);
        // wallpaper_bg is set to 0 on every theme write.
        jsonobject.put("wallpaper_bg", 0);
    }
}
