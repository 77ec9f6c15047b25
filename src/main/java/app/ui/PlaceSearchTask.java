/*
 * Runs one of three jobs, chosen by mode. Modes 0 and 1 open the menu through showMenu with query
 * and language. Any other mode fetches up to six place matches from the geocoding API and delivers
 * them to LocationListRunnable via runOnUiThread.
 */
package app.ui;

import com.dorravio.home.MainActivity;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs an action on {@link MainActivity}, or a place search against the geocoding API. */
public final class PlaceSearchTask implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final String query;
    public final String language;

    /**
     * Fixes mode 1 and query "lights", so run calls showMenu("lights", language).
     */
    public PlaceSearchTask(MainActivity activity, String language) {
        mode = 1;
        this.activity = activity;
        this.query = "lights";
        this.language = language;
    }

    @Override public final void run() {
        MainActivity a = activity;
        String lang = language;
        // query is the menu key in modes 0 and 1 and the place name in search mode.
        String host = query;
        switch (mode) {
            case 0:
                a.showMenu(host, lang);
                break;
            case 1:
                a.showMenu(host, lang);
                break;
            default:
                ArrayList list = new ArrayList();
                // On any exception the list is delivered as built so far, possibly empty, so the
                // UI still gets its callback.
                try {
                    JSONObject root = HomeUtils
                    .fetchJson("https://geocoding-api.open-meteo.com/v1/search?count=6&format=json&language=" + lang + "&name=" + URLEncoder.encode(host.trim(), "UTF-8"));
                    JSONArray results =
                    root == null ? null : root.optJSONArray("results");
                    int len = 0;
                    for (;
                    results != null && len < results.length(); len++)
                    {
                    list.add(results.getJSONObject(len)); }}
                catch (Exception ignored) {
                    } a.runOnUiThread(new LocationListRunnable(a, list, 1)); break;
        }
    }

    /**
     * mode 0 or 1 opens the menu; any other value runs the place search.
     */
    public PlaceSearchTask(MainActivity activity, String query, String language, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.query = query;
        this.language = language;
    }
}
