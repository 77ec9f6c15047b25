package app.ui;

import com.dorravio.home.WebAppActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config edit handed to TvSettings.update, selected by kind. Kind 4 stores the web app's view
 * mode ("mobile"/"desktop") as the "ua" of its entry in "webapps", so the next launch keeps it.
 */
public final class ReloadTask implements JsonHandler {
    public final int kind;
    public final Object owner;
    public final Object value;

    public ReloadTask(int kind, Object owner, Object value) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void handle(JSONObject json) throws JSONException {
        switch (kind) {
            case 4: {
                WebAppActivity activity = (WebAppActivity) owner;
                JSONArray webapps = json.optJSONArray("webapps");
                // Entries match the way TvSettings reads them: slugified "id", or "name" without one.
                for (int i = 0; webapps != null && i < webapps.length(); i++) {
                    JSONObject item = webapps.optJSONObject(i);
                    if (item != null && activity.appId != null
                            && activity.appId.equals(TvSettings.slugify(item.optString("id", item.optString("name"))))) {
                        item.put("ua", (String) value);
                    }
                }
                return;
            }
            default:
                return;
        }
    }
}
