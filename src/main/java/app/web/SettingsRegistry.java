/*
 * Holds the fixed list of settings an agent may change and checks incoming JSON changes against
 * it. applyChanges looks up each body key among the SETTINGS rows and passes its value to coerce,
 * which dispatches on the row's type string; enum rows get their allowed values from optionsFor,
 * either the row's own options or a caller-supplied map. Every failure is an
 * IllegalArgumentException with a short hint, and one failure aborts the batch, so the caller gets
 * either every coerced value or none. GROUPS gives the display label and menu order for the
 * category strings the rows use.
 */
package app.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The settings an agent may change: one row per key, grouped for the menu,
 * with strict per-type validation of incoming values. Keys not listed here
 * are rejected.
 */
public abstract class SettingsRegistry
{
    /** Group keys and their display labels, in menu order. */
    public static final String[][] GROUPS = {
            {"appearance", "Appearance"},
            {"home", "Home"},
            {"screensaver", "Screensaver & sound"},
            {"plugins", "Plugins"},
            {"homeassistant", "Home Assistant"},
            {"agents", "Agents & sharing"},
    };

    /** Every agent-settable key, rows in menu order. */
    public static final List<SettingDef> SETTINGS = Collections.unmodifiableList(java.util.Arrays.asList(
            new SettingDef("theme", "appearance", "enum", "Theme", "last-horizon", 0, 0),
            new SettingDef("randomTheme", "appearance", "bool", "A random theme at start", Boolean.TRUE, 0, 0),
            new SettingDef("randomScope", "appearance", "enum", "Random themes from", "intros", 0, 0,
                    "intros", "all"),
            new SettingDef("randomWallpaper", "appearance", "bool", "A random wallpaper", Boolean.TRUE, 0, 0),
            new SettingDef("uiSize", "appearance", "enum", "Text size", "medium", 0, 0,
                    "small", "medium", "large"),
            new SettingDef("language", "appearance", "enum", "Language", "auto", 0, 0),
            new SettingDef("logoAnim", "appearance", "bool", "Animated logo", Boolean.TRUE, 0, 0),
            new SettingDef("textTiles", "appearance", "bool", "App names instead of banners", Boolean.FALSE, 0, 0),
            new SettingDef("antiBurnIn", "appearance", "bool", "Burn-in protection", Boolean.TRUE, 0, 0),
            new SettingDef("widgetNavPosition", "home", "enum", "Page navigator", "bottom", 0, 0, "bottom", "top"),
            new SettingDef("widgetPageRotateSec", "home", "int", "Rotate widget pages every (s, 0 = off)", 0, 0, 3600),
            new SettingDef("barWeather", "home", "bool", "Weather in the bar", Boolean.FALSE, 0, 0),
            new SettingDef("tempUnit", "home", "enum", "Temperature", "C", 0, 0, "C", "F"),
            new SettingDef("weather.lat", "home", "number", "Weather latitude", null, -90, 90),
            new SettingDef("weather.lon", "home", "number", "Weather longitude", null, -180, 180),
            new SettingDef("weather.place", "home", "string", "Weather place name", "", 0, 40),
            new SettingDef("saverSound", "screensaver", "bool", "Screensaver sound", Boolean.TRUE, 0, 0),
            new SettingDef("pulseNotice", "screensaver", "bool", "Pulse notices", Boolean.FALSE, 0, 0),
            new SettingDef("wallpaperLoop", "screensaver", "bool", "Loop the wallpaper video", Boolean.FALSE, 0, 0),
            new SettingDef("bootSound", "screensaver", "bool", "Boot sound", Boolean.TRUE, 0, 0),
            new SettingDef("arcadeSound", "screensaver", "bool", "Arcade sound", Boolean.TRUE, 0, 0),
            new SettingDef("plugins.radio", "plugins", "bool", "Radio (mini player in the bar)", Boolean.FALSE, 0, 0),
            new SettingDef("radio.key", "plugins", "enum", "Radio play / pause key", "off", 0, 0,
                    "off", "red", "green", "yellow", "blue", "play_pause"),
            new SettingDef("radio.allowHttp", "plugins", "bool", "Radio: allow http:// streams from the internet", Boolean.FALSE, 0, 0),
            new SettingDef("plugins.spacexTv", "plugins", "bool", "SpaceX TV", Boolean.FALSE, 0, 0),
            new SettingDef("plugins.grokbot", "plugins", "bool", "Grok Bot / Agent Desktop", Boolean.TRUE, 0, 0),
            new SettingDef("plugins.omastorm", "plugins", "bool", "Omastorm (weather radar)", Boolean.FALSE, 0, 0),
            new SettingDef("ha.url", "homeassistant", "url", "Home Assistant URL", "", 0, 200),
            new SettingDef("ha.token", "homeassistant", "secret", "Long-lived access token", "", 0, 400),
            new SettingDef("agentAlert", "agents", "bool", "Agent messages and questions on the TV", Boolean.FALSE, 0, 0),
            new SettingDef("agentAlertMin", "agents", "enum", "Show agent messages from", "info", 0, 0,
                    "info", "warn", "alert"),
            new SettingDef("link.notifySound", "agents", "bool", "Sound with agent messages", Boolean.TRUE, 0, 0),
            new SettingDef("link.shareTheme", "agents", "bool", "Share the theme with apps on the network", Boolean.TRUE, 0, 0)
    ));

    /** The option list for this key: its own fixed options, else the ones
        the map holds for its key ("language" always offers "auto" first). */
    public static List<String> optionsFor(SettingDef def, HashMap<String, List<String>> translations)
    {
        // Rows with fixed options return that same list; only enum rows without options, here
        // "theme" and "language", fall through to the map.
        if (!def.options.isEmpty()) return def.options;
        // The map is keyed by setting key; a key with no entry gives null and adds nothing.
        List<String> languages = translations.get(def.key);
        List<String> out = new ArrayList<>();
        // "auto" is prepended for "language", so it stays valid even with no map entry; for
        // example {"language": ["en", "fi"]} gives ["auto", "en", "fi"], while "theme" with no
        // entry gives an empty list and rejects every value.
        if ("language".equals(def.key)) out.add("auto");
        if (languages != null) out.addAll(languages);
        // A fresh list is built on each call, so changing the result leaves the map's lists
        // untouched.
        return out;
    }

    /** Validate the whole body against the whitelist and return, in body
        order, the coerced updates. Any bad key, an empty body, or too many
        keys fails the WHOLE batch. */
    public static LinkedHashMap<SettingDef, Object> applyChanges(JSONObject body,
                                                      HashMap<String, List<String>> translations)
    {
        // An empty body is refused before any key is looked up.
        if (body == null || body.length() == 0)
            throw new IllegalArgumentException("nothing to change");
        // JSON keys are unique, so a body with more keys than there are rows must contain an
        // unknown one; this refuses it before any lookup.
        if (body.length() > SETTINGS.size())
            throw new IllegalArgumentException("too many keys");
        // Entries keep the order in which body.keys() yields them, and are keyed by the row
        // objects themselves.
        LinkedHashMap<SettingDef, Object> out = new LinkedHashMap<>();
        for (Iterator<String> it = body.keys(); it.hasNext();) {
            String key = it.next();
            SettingDef def = null;
            // A linear scan over the rows; the first row whose key matches exactly wins.
            for (SettingDef d : SETTINGS) {
                if (d.key.equals(key)) { def = d; break; }
            }
            // The key is clipped to 40 characters in the message, and one unknown key aborts the
            // whole batch.
            if (def == null) throw new IllegalArgumentException(
                    TextUtil.clip(40, key) + ": unknown setting");
            try {
                // body.opt gives JSONObject.NULL for an explicit null, which only "number" rows
                // accept.
                out.put(def, coerce(def, body.opt(key), translations));
            } catch (IllegalArgumentException e) {
                // Prefixes the full key to the hint so the caller knows which value failed;
                // exceptions of any other type pass through unchanged.
                throw new IllegalArgumentException(key + ": " + e.getMessage());
            }
        }
        return out;
    }

    /** Strict per-type coercion of one value; an ill-typed or out-of-range
        value throws with a short hint of what is accepted. */
    public static Object coerce(SettingDef def, Object v,
                                 HashMap<String, List<String>> translations)
    {
        // A type string with no case below falls to the default branch and is never settable.
        switch (def.type) {
        case "bool":
            // Only a JSON boolean passes; the strings "true" and "false" are rejected.
            if (!(v instanceof Boolean)) throw new IllegalArgumentException("true or false");
            return v;
        case "int": {
            // Whole-valued numbers pass, so 5.0 is accepted and 5.5 is rejected; the range check
            // then limits the value, so for the page-rotation row 4000 fails with "0-3600".
            if (!(v instanceof Number)
                    || ((Number) v).doubleValue() != Math.rint(((Number) v).doubleValue()))
                throw new IllegalArgumentException("a whole number");
            long r = ((Number) v).longValue();
            if (r < def.min || r > def.max)
                throw new IllegalArgumentException((long) def.min + "-" + (long) def.max);
            return (int) r;
        }
        case "number": {
            // An explicit null clears the value, so latitude and longitude can be unset; the range
            // check does not apply to it.
            if (v == null || v == JSONObject.NULL) return JSONObject.NULL;
            if (!(v instanceof Number)) throw new IllegalArgumentException("a number");
            double r = ((Number) v).doubleValue();
            // NaN fails every comparison, so it needs its own check; latitude 91 fails with "-90.0
            // to 90.0".
            if (Double.isNaN(r) || r < def.min || r > def.max)
                throw new IllegalArgumentException(def.min + " to " + def.max);
            return r;
        }
        case "enum": {
            String s = v instanceof String ? (String) v : null;
            // Membership is an exact, case-sensitive match against the list from optionsFor.
            List<String> options = optionsFor(def, translations);
            if (s == null || !options.contains(s))
                throw new IllegalArgumentException("one of " + options);
            return s;
        }
        case "url": {
            // The value is trimmed first, then must fit in the row's maximum (200 for the URL row)
            // and contain no inner space.
            String s = v instanceof String ? ((String) v).trim() : null;
            if (s == null || s.length() > def.max || s.indexOf(' ') >= 0)
                throw new IllegalArgumentException("a URL");
            while (s.endsWith("/")) s = s.substring(0, s.length() - 1); // drop trailing slashes
            // An empty string is accepted so the URL can be cleared; otherwise only a scheme, a
            // host and an optional port remain valid, and since only trailing slashes were
            // removed, any path segment fails.
            if (!s.isEmpty() && !s.matches("^https?://[A-Za-z0-9.\\-\\[\\]:]+(:[0-9]{1,5})?$"))
                throw new IllegalArgumentException("http(s)://host[:port], no path");
            return s;
        }
        case "secret": {
            // Trimmed, then limited to the row's maximum; each remaining character must be between
            // 0x21 and 0x7E, so inner spaces are rejected too.
            String s = v instanceof String ? ((String) v).trim() : null;
            if (s == null || s.length() > def.max)
                throw new IllegalArgumentException("up to " + (int) def.max + " characters");
            for (int i = 0; i < s.length(); i++)
                if (s.charAt(i) < 0x21 || s.charAt(i) > 0x7E)
                    throw new IllegalArgumentException("printable ASCII");
            return s;
        }
        case "string": {
            if (!(v instanceof String)) throw new IllegalArgumentException("text");
            String raw = (String) v;
            // Accepted only when TextUtil.clip returns exactly the trimmed input, so any text that
            // clip would change beyond trimming is refused rather than stored altered.
            String s = TextUtil.clip((int) def.max, raw);
            if (!s.equals(raw.trim()))
                throw new IllegalArgumentException("plain text, up to " + (int) def.max + " characters");
            return s;
        }
        default:
            // Reached by any row whose type string matches none of the cases above.
            throw new IllegalArgumentException("not settable");
        }
    }

}
