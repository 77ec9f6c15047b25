/*
 * Turns a JSON string into racing schedule data through RacingSchedule. Mode 0 parses the string
 * as a top-level array and passes keys[1] along with it, while any other mode reads the array
 * stored under keys[1] of a top-level object.
 */
package app.ui;

import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonArrayParser implements Function {
    public final String[] keys;
    public final int mode;

    public JsonArrayParser(String[] keys, int mode) {
        this.mode = mode;
        this.keys = keys;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        String[] keys = this.keys;
        String json = (String) obj;
        switch (this.mode) {
            case 0:
                try {
                    return RacingSchedule.parseSessionsByCategory(new JSONArray(json), keys[1]);
                } catch (Exception unused) {
                    // Any failure returns null instead of throwing, whether the text is not valid
                    // JSON or keys has fewer than two entries.
                    return null;
                }
            default:
                try {
                    return RacingSchedule.parseRunSchedule(new JSONObject(json).optJSONArray(keys[1]));
                } catch (Exception unused) {
                    return null;
                }
        }
    }
}
