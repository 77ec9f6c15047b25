package app.ui;

import app.web.ArrayAction;
import app.web.JsonPatch;
import app.web.PageException;
import app.web.ShiftException;
import app.web.Skills;
import app.web.TimedAction;

import com.dorravio.home.WebAppActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config edit handed to TvSettings.update, selected by kind. Kind 4 stores the web app's view
 * mode ("mobile"/"desktop") as the "ua" of its entry in "webapps", so the next launch keeps it.
 * Kinds 7 to 9 are the token API's edits inside LinkService.editConfig, each handing its result
 * back through owner (a JSONObject[1]): 7 removes the skill value, 8 runs a shift action
 * (TimedAction) at the current time, 9 runs a widget action (ArrayAction) on the widget list.
 */
public final class ReloadTask implements JsonHandler, JsonPatch {
    public final int kind;
    public final Object owner;
    public final Object value;

    public ReloadTask(int kind, Object owner, Object value) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void apply2(JSONObject json) throws PageException, ShiftException, JSONException {
        handle(json);
    }

    @Override
    public final void handle(JSONObject json) throws PageException, ShiftException, JSONException {
        switch (kind) {
            case 7:
                ((JSONObject[]) owner)[0] = Skills.removeSkill((String) value, json);
                return;
            case 8:
                ((JSONObject[]) owner)[0] = ((TimedAction) value).run(json, System.currentTimeMillis());
                return;
            case 9: {
                JSONArray widgets = json.optJSONArray("widgets");
                if (widgets == null) json.put("widgets", widgets = new JSONArray());
                ((JSONObject[]) owner)[0] = ((ArrayAction) value).perform(json, widgets);
                return;
            }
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
