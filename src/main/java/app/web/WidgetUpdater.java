/*
 * Updates one widget by id in the home layout's widget list, then marks the widget's page as
 * touched. The flags pick the path. wantsResponse runs WidgetValidator.updateWidget, while force
 * or a false wantsResponse writes fields straight onto the stored widget. With both set, both
 * paths run and the stored widget is returned.
 */
package app.web;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetUpdater implements ArrayAction {

    public final JSONObject patch; public final boolean wantsResponse;
    public final String widgetId; public final boolean force;

    public WidgetUpdater(JSONObject patch, boolean wantsResponse,
        String widgetId, boolean force) {
        this.patch = patch; this.wantsResponse = wantsResponse;
        this.widgetId = widgetId; this.force = force; }

    @Override
    public final JSONObject perform(JSONObject home, JSONArray widgets)
            throws PageException, org.json.JSONException {
        // Works on a copy, so page resolution leaves patch unchanged.
        JSONObject input = new JSONObject(patch.toString());
        if (input.has("page")) {
            input.put("page", PageLayout.resolveOrCreatePage(home,
                input.opt("page"), input.optBoolean("strict"),
                AgentApiServer.nowSeconds()));
        }
        JSONObject body = null;
        if (wantsResponse) {
            body = WidgetValidator.updateWidget(AgentApiServer.nowSeconds(),
                widgetId, widgets, input);
        }
        if (force || !wantsResponse) {
            long now = AgentApiServer.nowSeconds();
            int index = WidgetValidator.indexOfWidget(widgets, widgetId);
            // The direct path changes only title, icon, ttl and data, plus updatedAt, and fails
            // with 404 when the id is absent.
            if (index < 0) throw new PageException(404, "no_such_widget",
                widgetId, null);
            JSONObject stored = widgets.getJSONObject(index);
            if (input.has("title")) stored.put("title",
                TextUtil.clip(48, input.optString("title", "")));
            if (input.has("icon")) stored.put("icon",
                TextUtil.clip(16, input.optString("icon", "")));
            // ttl is clamped to 10..86400 and defaults to 180 when it is not an int; for example,
            // 5 becomes 10 and 100000 becomes 86400.
            if (input.has("ttl")) stored.put("ttl",
                Math.max(10, Math.min(86400, input.optInt("ttl", 180))));
            if (input.has("data")) stored.put("data",
                WidgetValidator.sanitizeData(stored.optString("type"),
                    input.optJSONObject("data")));
            body = stored.put("updatedAt", now);
        }
        if (body != null) {
            // The entry of the returned widget's page, defaulting to page 1, gets a fresh touched
            // time in seconds.
            int targetPage = body.optInt("page", 1);
            long touchedAt = AgentApiServer.nowSeconds();
            JSONObject page = PageLayout.findPageEntry(targetPage, home);
            if (page != null) page.put("touched", touchedAt);
        }
        return body;
    }
}
