/*
 * Serves two unrelated edits that share the result array. handle inserts a page into the home
 * layout and stores its 1-based number in result[0]. apply2 appends item to a bounded queue under
 * "cinemarchy" and stores the queue's new length there. The two constructors differ only in
 * argument order.
 */
package app.web;

import app.config.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Enqueuer
        implements PageMutation, JsonPatch {

    public Enqueuer(JSONObject newItem, int[] created) {
        this.item=newItem; this.result=created; }

    public final JSONObject item;
    public final int[] result;

        @Override public void handle(JSONObject home)
                throws PageException, org.json.JSONException {
            long now = AgentApiServer.nowSeconds();
            int pageCount = PageLayout.getPageCount(home);
            if (pageCount >= 1000) {
                throw new PageException(409, "too_many_pages",
                    "1000 pages", null);
            }
            String rawId = item.optString("id", "").trim();
            String title = TextUtil.clip(32, item.optString("name", ""));
            if (!rawId.isEmpty() && !PageLayout.pageIdPattern.matcher(rawId).matches()) {
                throw new PageException("bad_id", "a-z, 0-9, dashes, up to 40");
            }
            // An explicit id must be well-formed and unused; an empty id skips both checks and
            // leaves the entry without an id.
            if (!rawId.isEmpty() && PageLayout.lookupPageIndex(home, rawId) > 0) {
                throw new PageException(409, "exists",
                    "a page with this id exists", null);
            }
            int number = pageCount + 1;
            // Without "after", the page is appended at pageCount + 1; with it, the page goes right
            // after the named one. For example, with 5 pages and after resolving to 2, number
            // becomes 3, and shiftPages is called with 3, 5 and 1 before the entry at 3 is
            // fetched.
            if (item.has("after")) {
                int after = PageLayout.lookupPageIndex(home, item.opt("after"));
                if (after < 1 || after > pageCount) {
                    throw new PageException(404, "no_such_page",
                        String.valueOf(item.opt("after")), null);
                }
                number = after + 1;
                PageLayout.shiftPages(home, number, pageCount, 1);
            }
            JSONObject entry = PageLayout.getOrCreatePageEntry(home, number, now);
            if (!rawId.isEmpty()) entry.put("id", rawId);
            if (!title.isEmpty()) entry.put("name", title);
            entry.put("touched", now);
            result[0] = number;
        }

        @Override public void apply2(JSONObject state)
                throws org.json.JSONException { JSONObject sec = state.optJSONObject("cinemarchy");
            if(sec == null) sec = Utils.createChildObject("cinemarchy", state);
            JSONArray queue = sec.optJSONArray("queue");
            if(queue == null) {
                queue = new JSONArray();
                sec.put("queue", queue);
            }
            // Only the remove is conditional: at 100 items the oldest is dropped, and then item is
            // always appended, so the queue never holds more than 100.
            if(queue.length() >= 100) queue.remove(0); queue.put(item);
            result[0] = queue.length();
        }

    public Enqueuer(int[] created, JSONObject newItem) {
        this.result=created; this.item=newItem; }
}
