/*
 * Writes one of two kinds of data into the root, chosen by the constructor. Mode 0 puts panes,
 * shortcuts and a widgetsAt time under "link". Mode 1 puts ai, aiAt and optional aiSources at the
 * root, and removes any "ai" left under link.
 */
package app.web;

import app.config.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkspacePatch implements JsonPatch {
    public final int mode;
    public final JSONArray items;
    public final long at;
    public final org.json.JSONArray extras;

    public WorkspacePatch(JSONArray panes, org.json.JSONArray shortcuts, long savedAt) {
        this.mode = 0;
        this.items = panes; this.extras = shortcuts; this.at = savedAt;
    }

    /**
     * Argument order differs from the other constructor. Here the timestamp comes second and the
     * extra array third.
     */
    public WorkspacePatch(JSONArray ai, long aiAt, org.json.JSONArray aiSources) {
        this.mode = 1;
        this.items = ai; this.at = aiAt; this.extras = aiSources;
    }

    @Override
    public void apply2(JSONObject root) throws JSONException {
        switch (mode) {
            case 0: {
                JSONObject link = root.optJSONObject("link");
                if (link == null) link = Utils.createChildObject("link", root);
                link.put("panes", items).put("shortcuts", extras).put("widgetsAt", at);
                break;
            }
            default: {
                root.put("ai", items);
                root.put("aiAt", at);
                // A null source list removes the stored one instead of keeping it.
                if (extras != null) root.put("aiSources", extras); else root.remove("aiSources");
                JSONObject link = root.optJSONObject("link");
                // Drops a copy under link so ai is only stored at the root.
                if (link != null) link.remove("ai");
                break;
            }
        }
    }
}
