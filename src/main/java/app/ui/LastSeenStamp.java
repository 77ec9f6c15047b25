/*
 * JsonHandler that writes the captured timestamp into root's cinemarchy object under dhhLastSeen,
 * creating that child through Utils.createChildObject when it is missing.
 */
package app.ui;

import app.config.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class LastSeenStamp implements JsonHandler {
    public final /* synthetic */ long lastSeen;

    public LastSeenStamp(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    @Override
    public final void handle(JSONObject root) throws JSONException {
        JSONObject reportedValue = root.optJSONObject("cinemarchy");
        if (reportedValue == null) {
            reportedValue = Utils.createChildObject("cinemarchy", root);
        }
        // put replaces any earlier dhhLastSeen value.
        reportedValue.put("dhhLastSeen", lastSeen);
    }
}
