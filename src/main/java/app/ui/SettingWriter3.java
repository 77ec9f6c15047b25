/*
 * Carries one string and an int kind into several callback interfaces. Through them it edits
 * settings JSON, removes widgets, fetches a Grok slot and forwards a command to the link service.
 * The same kind field picks the branch in handle(JSONObject) and in apply2, and each uses its own
 * numbering, so one kind value selects unrelated branches in the two methods. The text is the
 * value written, the id matched or the argument passed on, depending on the method.
 */
package app.ui;

import app.config.Utils;
import app.decoder.Slot;
import app.web.ArrayAction;
import app.web.DebateException;
import app.web.GuideSchedule;
import app.web.JsonPatch;
import app.web.PageException;
import app.web.WidgetValidator;
import com.dorravio.home.MainActivity;
import com.dorravio.home.OfficeActivity;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SettingWriter3 implements JsonHandler, ActionHandler, ResourceFetcher, JsonArrayCallback, JsonPatch, ArrayAction {
    public final int kind;
    public final String text;

    public SettingWriter3(int kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public final void handle(JSONObject obj) throws JSONException {
        String str = this.text;
        switch (kind) {
            // Each kind writes text under one key, either directly or inside a child object that
            // is created when absent.
            case 0:
                MainActivity.optAssistantObject(obj).put("key", str);
                return;
            case 1:
                MainActivity.optPluginsObject(obj).put("companionSize", str);
                return;
            case 2:
                obj.put("ambilight_mode", str);
                return;
            case 3:
                // Kinds 3 and 5 both apply the TV theme and reset wallpaper_bg to 0. Kind 5 also
                // swaps a procedural or wallpapers/ wallpaper for omarchy and leaves any other
                // wallpaper as set.
                TvSettings.setThemeFromTv(str, obj);
                obj.put("wallpaper_bg", 0);
                return;
            case 4:
                JSONObject optJSONObject = obj.optJSONObject("plugins");
                if (optJSONObject == null) {
                    optJSONObject = Utils.createChildObject("plugins", obj);
                }
                optJSONObject.put("grokbotMessage", str);
                return;
            case 5:
                TvSettings.setThemeFromTv(str, obj);
                obj.put("wallpaper_bg", 0);
                if ("procedural".equals(obj.optString("wallpaper")) || obj.optString("wallpaper").startsWith("wallpapers/")) {
                    obj.put("wallpaper", "omarchy");
                    return;
                }
                return;
            case 6:
                MainActivity.optPluginsObject(obj).put("companionAgent", str);
                return;
            case 7:
                JSONObject optJSONObject2 = obj.optJSONObject("radio");
                if (optJSONObject2 == null) {
                    optJSONObject2 = Utils.createChildObject("radio", obj);
                }
                optJSONObject2.put("key", str);
                return;
            case 8:
                MainActivity.optLivingObject(obj).put("x", str);
                return;
            case 9:
                MainActivity.optGeometryObject(obj).put("wallpaperDim", str);
                return;
            case 10:
                obj.put("shareQr", str);
                return;
            case 11:
                obj.put("ambilight_tv_ip", str);
                return;
            case 12:
                // An empty text deletes the whole remotePanes object instead of storing an empty
                // url.
                if (str.isEmpty()) {
                    obj.remove("remotePanes");
                    return;
                }
                JSONObject optJSONObject3 = obj.optJSONObject("remotePanes");
                if (optJSONObject3 == null) {
                    optJSONObject3 = Utils.createChildObject("remotePanes", obj);
                }
                optJSONObject3.put("url", str);
                return;
            default:
                // Kinds 13 and above, and negative kinds, write ambilight_tv_ip just like kind 11.
                obj.put("ambilight_tv_ip", str);
                return;
        }
    }

    @Override

    public final JSONObject perform(JSONObject jSONObject, JSONArray jSONArray) throws PageException, JSONException {
        String str = this.text;
        // A missing widget fails with a 404 PageException. Otherwise the widget is read, looked up
        // again and removed, and the removed object is returned.
        int indexOfWidget = WidgetValidator.indexOfWidget(jSONArray, str);
        if (indexOfWidget < 0) {
            throw new PageException(404, "no_such_widget", str, null);
        }
        JSONObject jSONObject2 = jSONArray.getJSONObject(indexOfWidget);
        int indexOfWidget2 = WidgetValidator.indexOfWidget(jSONArray, str);
        if (indexOfWidget2 >= 0) {
            jSONArray.remove(indexOfWidget2);
        }
        return jSONObject2;
    }

    @Override

    public final void deliver(JSONArray jSONArray) {
        // Unlike perform, a missing widget is ignored here without an error.
        int indexOfWidget = WidgetValidator.indexOfWidget(jSONArray, this.text);
        if (indexOfWidget >= 0) {
            jSONArray.remove(indexOfWidget);
        }
    }

    @Override

    public final Slot fetch(String str) throws IOException {
        String[] strArr = OfficeActivity.PROVIDER_IDS;
        // Delegates to TvHelpers.fetchGrok with the requested string first and the stored text
        // second.
        return TvHelpers.fetchGrok(str, this.text);
    }

    @Override

    public final void apply2(JSONObject jSONObject) throws DebateException, JSONException {
        switch (this.kind) {
            case 17:
                JSONArray jSONArray = GuideSchedule.ensureGuide(jSONObject).getJSONArray("programmes");
                JSONArray jSONArray2 = new JSONArray();
                String str = this.text;
                boolean z = false;
                // Every programme whose id equals text is dropped, not just the first; the rest
                // are copied in order into a new array that replaces programmes.
                for (int i = 0; i < jSONArray.length(); i++) {
                    if (str.equals(jSONArray.getJSONObject(i).optString("id"))) {
                        z = true;
                    } else {
                        jSONArray2.put(jSONArray.getJSONObject(i));
                    }
                }
                // When nothing matches, this fails with a 404 DebateException before the guide is
                // touched.
                if (!z) {
                    throw new DebateException("no_such_programme", 404, str);
                }
                GuideSchedule.ensureGuide(jSONObject).put("programmes", jSONArray2);
                return;
            case 18:
            default:
                JSONObject optJSONObject = jSONObject.optJSONObject("link");
                if (optJSONObject == null) {
                    optJSONObject = Utils.createChildObject("link", jSONObject);
                }
                String str2 = this.text;
                // A blank or whitespace-only text removes the screensaver entry instead of storing
                // it.
                if (str2.trim().isEmpty()) {
                    optJSONObject.remove("screensaver");
                    return;
                } else {
                    optJSONObject.put("screensaver", str2);
                    return;
                }
            case 19:
                JSONObject optJSONObject2 = jSONObject.optJSONObject("link");
                if (optJSONObject2 == null) {
                    optJSONObject2 = Utils.createChildObject("link", jSONObject);
                }
                String str3 = this.text;
                // auto removes keepAlive. Any other text is stored as a boolean that is true only
                // for on, so off or any other text stores false.
                if ("auto".equals(str3)) {
                    optJSONObject2.remove("keepAlive");
                    return;
                } else {
                    optJSONObject2.put("keepAlive", "on".equals(str3));
                    return;
                }
        }
    }

    @Override
    public final boolean handle(TextUpdate actionContext) {
        String str = this.text;
        LinkService linkService = LinkService.instance;
        // The command runs on the link executor only while the server is running. True is returned
        // either way, so the update counts as handled even when nothing is sent.
        if (linkService != null && linkService.isServerRunning()) {
            LinkService.executor.execute(new CommandRunnable(linkService, str, 3));
        }
        return true;
    }
}
