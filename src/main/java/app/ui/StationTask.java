/*
 * Holds a station's url, name and logo for two jobs, chosen by constructor. Built with result
 * arrays (mode 3), apply2 adds the station to a config's radio list and reports back through those
 * arrays: an error code in errors[0] or the new id in ids[0]. Built with a MainActivity, handle
 * either posts a HostConnectRunnable to the activity's handler or, in mode 1, starts a
 * VoiceFetchTask that lists a light bridge's groups.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;

import app.config.Utils;

import app.homeassistant.LightBridge;
import app.homeassistant.LightHubs;
import app.homeassistant.LightSupport;

import app.web.AgentApiServer;
import app.web.JsonPatch;

import com.dorravio.home.MainActivity;

import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StationTask implements ActionHandler, JsonPatch {
    public final String name;
    public final Object holder;
    public final String url;
    public final String logo;
    public final Object target;
    /**
     * What target and holder hold depends on mode: a MainActivity and a Context for the activity
     * constructors, or the errors and ids arrays for mode 3.
     */
    public final int mode;

    public StationTask(MainActivity target, String url, Context context, String name, String logo) {
        mode = 1;
        this.target = target;
        this.url = url;
        holder = context;
        this.name = name;
        this.logo = logo;
    }
    public StationTask(String url, String[] errors, String name, String logo, String[] ids) {
        mode = 3;
        this.url = url;
        target = errors;
        this.name = name;
        this.logo = logo;
        holder = ids;
    }
    public StationTask(MainActivity target, String url, String name, Context context, String logo, int mode) {
        this.mode = mode;
        this.target = target;
        this.url = url;
        this.name = name;
        holder = context;
        this.logo = logo;
    }

    @Override
    public void apply2(JSONObject jSONObject) throws JSONException {
        JSONObject u;
        u = jSONObject.optJSONObject("radio");
        if (u == null) { u = Utils.createChildObject("radio", jSONObject); }
        // The radio object's allowHttp flag decides whether plain http passes; a rejected url
        // leaves the list untouched.
        boolean allowHttp = u.optBoolean("allowHttp");
        String url = this.url;
        if (!AgentApiServer.isSafeUrl(url, allowHttp)) {
            ((String[]) target)[0] = "bad_url"; return;
        }
        JSONArray array = u.optJSONArray("stations");
        if (array == null) { array = new JSONArray(); u.put("stations", array); }
        // The list is capped at 200 stations, and existing ids are collected first so the loop
        // below can avoid duplicates.
        if (array.length() >= 200) { ((String[]) target)[0] = "too_many"; return; }
        HashSet hashSet = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            if (array.optJSONObject(i) != null) { hashSet.add(array.optJSONObject(i).optString("id")); }
        }
        Locale locale = Locale.ROOT;
        String name = this.name;
        // Slugifies the name; e.g. "My Radio!" becomes "my radio!", then "my-radio-", then
        // "my-radio", and a name with no letters or digits falls back to "station".
        String lowerCase = name.toLowerCase(locale).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        String baseId = lowerCase.isEmpty()? "station" : lowerCase;
        if (baseId.length() > 32) { baseId = baseId.substring(0, 32); }
        int suf = 2;
        String id;
        // Appends -2, -3 and so on until the id is neither taken nor "omarchy"; e.g. with
        // "my-radio" and "my-radio-2" taken, the result is "my-radio-3".
        for (id = baseId; hashSet.contains(id) || "omarchy".equals(id); id = baseId + "-" + suf++) { }
        JSONObject o = Utils.pairJson("id", id, "name", name).put("url", url);
        if (AgentApiServer.isSafeUrl(this.logo, false) && this.logo.startsWith("https://")) { o.put("logo", this.logo); }
        array.put(o);
        ((String[]) holder)[0] = id;
    }

    @Override
    public boolean handle(TextUpdate textUpdate) {
        switch (mode) { case 0:
                MainActivity s0 = (MainActivity) target;
                Handler h0 = s0.handler;
                String url0 = this.url, name0 = this.name;
                Context c0 = (Context) holder; String logo0 = this.logo;
                h0.post(new HostConnectRunnable(s0, url0, name0, c0, logo0, 0));
                return false;
            case 1: {
                    MainActivity self = (MainActivity) target; int i = MainActivity.columnCount;
                // Shows a placeholder while the bridge, built from url and the stored "hue_user"
                // pref, is queried; returning true here, not false, is all that differs for the
                // caller.
                textUpdate.setText("…");
                Context context = (Context) holder;
                String user = LightSupport.getPref(context, "hue_user");
                String address = url;
                LightBridge bridge = new LightBridge(1, address, user, "");
                String host = name;
                String cap = logo;
                LightHubs.post(new VoiceFetchTask(self, bridge, textUpdate, host, context, cap));
                return true;
            }
            default: {
                MainActivity self = (MainActivity) target;
                Handler h = self.handler;
                String url = this.url, name = this.name;
                Context c = (Context) holder; String logo = this.logo;
                h.post(new HostConnectRunnable(self, url, name, c, logo, 1));
                return false;
            }
        }
    }
}
