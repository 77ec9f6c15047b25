/*
 * Runs one scene query and turns its outcome into a single UI task posted to
 * UiHelpers.mainHandler. Each result row becomes a JSONObject whose entity and label keys are
 * copied from entity_id and name, in the query's order. index, theme, listener and callback pass
 * through unchanged to LayoutBuilderTask.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.widget.LinearLayout;

import app.homeassistant.HaClient;

import java.util.ArrayList;

import app.config.MultiHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches scene entities and hands the result, or an error, to the UiHelpers.mainHandler handler, which
 * builds the views.
 */
public final class SceneLoadTask implements Runnable {
    public final HaClient homeClient;
    public final Activity activity;
    public final LinearLayout container;
    public final int index;
    public final ThemePalette theme;
    public final MultiHandler listener;
    public final FramedLabel sceneCallback;

    public SceneLoadTask(HaClient client, Activity activity, LinearLayout container, int index, ThemePalette theme, MultiHandler listener, FramedLabel callback) {
        this.homeClient = client;
        this.activity = activity;
        this.container = container;
        this.index = index;
        this.theme = theme;
        this.listener = listener;
        this.sceneCallback = callback;
    }

    @Override
    public final void run() {
        HaClient haClient = this.homeClient;
        Activity activity = this.activity;
        LinearLayout linearLayout = this.container;
        int index = this.index;
        final ThemePalette theme = this.theme;
        final MultiHandler listener = this.listener;
        final FramedLabel cb = this.sceneCallback;
        final Handler handler = UiHelpers.mainHandler;
        try {
            JSONArray byDomain = haClient.searchStates("scene", 48, "");
            ArrayList scenes = new ArrayList();
            for (int i = 0; i < byDomain.length(); i++) {
                scenes.add(new JSONObject()
                        .put("entity", byDomain.getJSONObject(i).getString("entity_id"))
                        .put("label", byDomain.getJSONObject(i).getString("name")));
            }
            // Posted only after every row converts, so the handler receives either the full list
            // or the error task, never both.
            handler.post(new LayoutBuilderTask(activity, linearLayout, scenes, index, theme, listener, cb, haClient));
        } catch (Exception e) {
            handler.post(new MultiTask(linearLayout, listener, activity, theme, 6));
        }
    }
}
