package app.ui;

import com.dorravio.home.MainActivity;

import app.config.Utils;
import app.web.JsonPatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a JSON array under a fixed key of a settings object, creating the parent object when it is missing.
 */
public final class JsonFieldWriter implements JsonHandler, JsonPatch {
    public final JSONArray payload;
    public final int mode;

    public JsonFieldWriter(JSONArray jsonArray, int mode) {
        this.mode = mode;
        this.payload = jsonArray;
    }

    @Override
    public void handle(JSONObject json) throws JSONException {
        switch (mode) {
            case 0:
                // Mode 0 leaves locating the parent section to MainActivity.optWorkspacesObject.
                MainActivity.optWorkspacesObject(json).put("order", this.payload);
                break;
            default:
                JSONObject optJSONObject = json.optJSONObject("link");
                (optJSONObject == null ? Utils.createChildObject("link", json) : optJSONObject).put("pcs", this.payload);
                break;
        }
    }

    /**
     * apply2 ignores mode and always writes "snippets" under "cinemarchy".
     */
    @Override
    public void apply2(JSONObject json) throws JSONException {
        JSONObject optJSONObject = json.optJSONObject("cinemarchy");
        (optJSONObject == null ? Utils.createChildObject("cinemarchy", json) : optJSONObject).put("snippets", this.payload);
    }
}
