/*
 * Inserts or refreshes one entry, matched by id, in the state's "agentPages" array, and creates
 * the array on first use. The constructor captures every value that apply2 writes. The one-element
 * full array is an out-flag for the caller; it is set only when a new id is refused because 200
 * entries already exist.
 */
package app.web;

import app.ui.BotReply;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AgentPageUpserter
        implements JsonPatch {

    public AgentPageUpserter(String id, boolean[] full, String name, String url,
        String icon, int badge, BotReply caller) {

        this.id = id;
        this.full = full;
        this.name = name;
        this.url = url;
        this.icon = icon;
        this.badge = badge;
        this.caller = caller;
    }

    public final String id;
    public final boolean[] full;
    public final String name;
    public final String url;
    public final String icon;
    public final int badge;
    public final BotReply caller;

        @Override public void apply2(JSONObject state)
                throws org.json.JSONException {
            JSONArray pages = state.optJSONArray("agentPages");
            if(pages == null) {
                pages = new JSONArray();
                state.put("agentPages", pages);
            }
            JSONObject p = null;
            // The loop does not stop at the first hit, so when ids repeat, the last matching entry
            // is the one updated.
            for(int i = 0; i < pages.length(); i++ )
                if(id.equals(pages.optJSONObject(i) != null ? pages.optJSONObject(i).optString("id") : ""))
                    p = pages.optJSONObject(i);
            if(p == null) {
                // The cap applies only to new ids; existing entries are still updated at 200. When
                // a new id is refused, state is left unchanged.
                if(pages.length() >= 200) {
                    full[0] = true; return;
                }
                p = new JSONObject().put("id", id);
                pages.put(p);
            }
            // The "updated" value is in epoch seconds.
            p.put("name", name).put("url", url).put("icon", icon).put("badge", badge)
                .put("by", caller.appId).put("updated", System.currentTimeMillis() / 1000L);
        }
}
