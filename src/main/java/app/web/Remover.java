/*
 * Deletes every entry with the given id from one list in state: radio stations when mode is 0, and
 * agent pages for any other mode. removed[0] is set to true on any deletion and is never cleared
 * here.
 */
package app.web;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Remover
        implements JsonPatch {

    public Remover(int mode, String id, boolean[] removed) {
        this.id=id; this.mode=mode; this.removed=removed; }

    public final String id;
    public final int mode;
    public final boolean[] removed;

        @Override public void apply2(JSONObject state)
                throws org.json.JSONException {
            switch(mode) {
            case 0: { // remove a radio station
            JSONObject r = state.optJSONObject("radio");
            JSONArray st = r != null ? r.optJSONArray("stations") : null;
            if(st == null)
                return;
            // Walking backwards keeps the indices of unvisited entries valid while matches are
            // removed in place.
            for(int i = st.length() - 1; i >= 0; i-- ) {
                JSONObject s = st.optJSONObject(i);
                if(s == null)
                    continue;
                if(id.equals(s.optString("id"))) {
                    st.remove(i); removed[0] = true;
                }
            }
            return;
            }

            default: { // remove an agent page
            JSONArray pages = state.optJSONArray("agentPages");
            if(pages == null)
                return;
            // Pages are copied into a new array instead of being removed in place. Non-object
            // entries are dropped along the way, and the array is replaced even when no id
            // matched.
            JSONArray kept = new JSONArray();
            for(int i = 0; i < pages.length(); i++ ) {
                JSONObject page = pages.optJSONObject(i);
                if(page != null && id.equals(page.optString("id"))) {
                    removed[0] = true; continue;
                }
                if(page != null)
                    kept.put(page);
            }
            state.put("agentPages", kept);
            return;
            }
            }
        }
}
