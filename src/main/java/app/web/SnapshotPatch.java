/*
 * Copies part of the root into result[0] for the caller. Mode 0 takes the plugins object, and any
 * other mode takes the nested "iptv" object. A missing part yields an empty object.
 */
package app.web;

import org.json.JSONException;
import org.json.JSONObject;

public final class SnapshotPatch implements JsonPatch {
    public final int mode;
    public final JSONObject[] result;
    public SnapshotPatch(JSONObject[] out, int mode) { this.result = out; this.mode = mode; }

    @Override
    public void apply2(JSONObject root) throws JSONException {
        switch (mode) {
            case 0: {
                JSONObject prior = root.optJSONObject("plugins");
                // The toString round trip makes a deep copy, so later edits to root don't change
                // the snapshot.
                result[0] = prior != null ? new JSONObject(prior.toString()) : new JSONObject();
                break;
            }
            default: {
                JSONObject c = root.optJSONObject("cinemarchy");
                JSONObject prior = c != null ? c.optJSONObject("iptv") : null;
                result[0] = prior != null ? new JSONObject(prior.toString()) : new JSONObject();
                break;
            }
        }
    }
}
