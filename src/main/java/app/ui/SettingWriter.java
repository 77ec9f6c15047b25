/*
 * Writes one integer into a JSON settings object, with kind choosing the key and the nested object
 * that receives it. The same instance also acts as a patch that deletes a teletext page, and as a
 * callback that copies the number into a state object. The single value field feeds all three
 * roles: a setting value in handle, a page number in apply2 and a mode in g.
 */
package app.ui;

import com.dorravio.home.AskActivity;
import com.dorravio.home.MainActivity;

import app.web.DebateException;
import app.web.JsonPatch;
import app.web.Teletext;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingWriter implements JsonHandler, JsonPatch, q.i_2 {
    public final int value;
    public final int kind;

    public SettingWriter(int value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void handle(JSONObject json) throws JSONException {
        int value = this.value;
        switch (this.kind) {
            case 0: {
                int askMode = AskActivity.DEFAULT_MODE;
                json.put("wallpaper", "omarchy");
                json.put("wallpaper_bg", value);
                return;
            }
            case 1: {
                TvSettings.setWallpaper(json, "omarchy", value);
                return;
            }
            case 2: {
                json.put("ambilight_brightness", value);
                return;
            }
            case 3:
                // Kinds 3 and 7 and the default branch write into the object returned by
                // MainActivity.optGeometryObject, not into the top level of json.
                MainActivity.optGeometryObject(json).put("border", value);
                return;
            case 4:
                MainActivity.optScreensaverObject(json).put("idleSec", value);
                return;
            case 5: {
                TvSettings.setWallpaper(json, "omarchy", value);
                return;
            }
            case 6:
                MainActivity.optScreensaverObject(json).put("idleSec", value);
                return;
            case 7:
                MainActivity.optGeometryObject(json).put("gaps", value);
                return;
            case 8:
                // The vertical offset is half the horizontal one using integer division, so 25
                // gives 25 and 12, and -25 gives -25 and -12.
                MainActivity.optPluginsObject(json).put("companionOffsetX", value).put("companionOffsetY", value / 2);
                return;
            default:
                MainActivity.optGeometryObject(json).put("transparency", value);
                return;
        }
    }

    @Override
    public void apply2(JSONObject json) throws DebateException {
        List offsets = Teletext.COLORS;
        JSONObject teletextJson = json.optJSONObject("teletext");
        int pageNumber = this.value;
        // The page key is the decimal string of value, so 100 becomes "100"; a missing teletext
        // object or an absent page raises DebateException no_such_page with status 404.
        if (teletextJson == null || teletextJson.remove(String.valueOf(pageNumber)) == null)
            throw new DebateException("no_such_page", 404, String.valueOf(pageNumber));
    }

    @Override
    public void g(Object obj) {
        v.j_2 state = (v.j_2) obj;
        int m = this.value;
        // u is only ever set to true here and never cleared, while k always takes the value.
        if (m == 1) {
            state.u = true;
        }
        state.k = m;
    }

    public SettingWriter(v.a_2 origin, int value, n.P_2 previous, n.P_2 current) {
        this.kind = 11;
        this.value = value;
    }
}
