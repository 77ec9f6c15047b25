package app.web;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One agent-settable setting: its key, menu group, value type, label,
 * default value, numeric range (or length cap) and fixed options.
 */
public final class SettingDef
{
    public final String key;
    public final String category;
    public final String type;      // bool | int | enum | number | string | url | secret
    public final String label;
    /**
     * May be null, as for the weather coordinates, which start unset.
     */
    public final Object defaultValue;
    /**
     * For int and number rows this is the inclusive range; for string, url and secret rows max is
     * the length cap, e.g. 400 for the token.
     */
    public final double min;
    public final double max;
    public final List options;

    public SettingDef(String key, String category, String type, String label,
               Object defaultValue, double min, double max, String... options)
    {
        this.key = key;
        this.category = category;
        this.type = type;
        this.label = label;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        // No options: the shared empty list; otherwise a list over the varargs.
        this.options = options.length == 0
            ? Collections.emptyList() : Arrays.asList(options);
    }
}
