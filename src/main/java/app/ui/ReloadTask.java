package app.ui;

import com.dorravio.home.AskActivity;
import com.dorravio.home.MainActivity;

import app.web.ArrayAction;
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
 * Kind 2 edits the web app list (see case 2). As a menu row, kind 0 picks the Ask screen's theme and kind 3 a weather place.
 */
public final class ReloadTask implements JsonHandler, app.web.JsonPatch, ActionHandler {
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
            case 2: {
                // A web app list edit (SettingConsumer adds one, JsonIdFilter removes one by id) on
                // "webapps", which starts from the two defaults TvSettings shows while it is absent.
                JSONArray webapps = json.optJSONArray("webapps");
                if (webapps == null) {
                    json.put("webapps", webapps = new JSONArray());
                    for (WebApp app : TvSettings.loadCached((MainActivity) owner).webApps)
                        webapps.put(new JSONObject().put("id", app.id).put("name", app.name).put("url", app.url)
                                .put("icon", app.icon).put("ua", app.ua));
                }
                ((java.util.function.Consumer) value).accept(webapps);
                return;
            }
            default:
                return;
        }
    }

    @Override
    public final boolean handle(TextUpdate row) {
        switch (kind) {
            case 0: {
                AskActivity activity = (AskActivity) owner;
                TvSettings.update(activity, new SettingApplier(0, (String) value));
                activity.recreate();
                return false;
            }
            case 3: {
                // The picked place replaces the weather position; the cached forecast is dropped
                // and fetched again for it.
                MainActivity activity = (MainActivity) owner;
                activity.applyConfig(null, null, new JsonPatch(JsonPatch.WEATHER, (JSONObject) value));
                HomeUtils.getWeatherFile(activity).delete();
                HomeUtils.refreshLocation(activity, TvSettings.loadCached(activity), new HomeScreenTask(activity.contentRows, 17));
                return false;
            }
            default:
                return false;
        }
    }
}
