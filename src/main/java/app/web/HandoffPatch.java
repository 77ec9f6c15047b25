/*
 * Records a handoff in a child object of the root. Each apply replaces the whole lastHandoff entry
 * with a fixed "pc_to_tv" direction, the title, URL, position and a TextUtil.now() timestamp. The
 * child object is created through Utils when missing.
 */
package app.web;

import app.config.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class HandoffPatch implements JsonPatch {
    public final TextUtil textUtil;
    public final String title;
    public final String url;
    public final double position;

    public HandoffPatch(TextUtil of, String videoTitle, String url, double position) {
        this.textUtil = of;
        this.title = videoTitle; this.url = url; this.position = position;
    }

    @Override
    public void apply2(JSONObject root) throws JSONException {
        JSONObject c = root.optJSONObject("cinemarchy");
        if (c == null) c = Utils.createChildObject("cinemarchy", root);
        c.put("lastHandoff",
                Utils.singleEntryJson("direction", "pc_to_tv").put("title", title)
                        .put("url", url).put("position", position).put("at", TextUtil.now()));
    }
}
