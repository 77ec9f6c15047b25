package app.ui;

import app.web.AgentApiServer;
import app.web.PageException;
import app.web.PageLayout;
import app.web.PageMutation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits that carry more than a kind. Kind 3 is the token API's widget-page update
 * (PATCH/PUT /v1/widget-pages/{ref}): first is the page reference, second the body, third the raw
 * reference for error texts, fourth an int[1] that gets the page's index afterwards.
 */
public final class MultiActionHandler implements PageMutation {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public MultiActionHandler(Object ref, JSONObject body, String raw, int[] idx, int kind) {
        this.kind = kind;
        this.first = ref;
        this.second = body;
        this.third = raw;
        this.fourth = idx;
    }

    @Override // app.web.PageMutation
    public final void handle(JSONObject home) throws PageException, JSONException {
        switch (this.kind) {
            default: {
                JSONObject body = (JSONObject) this.second;
                long now = AgentApiServer.nowSeconds();
                int page = PageLayout.lookupPageIndex(home, this.first);
                if (page < 1 || page > PageLayout.getPageCount(home)) {
                    throw new PageException(404, "no_such_page", (String) this.third, null);
                }
                if (body.has("name")) {
                    PageLayout.renamePage(home, page, body.optString("name", ""), now);
                }
                // "index" moves the page there; the page on that place takes the old one.
                if (body.has("index")) {
                    int to = body.optInt("index", -1);
                    if (to < 1 || to > PageLayout.getPageCount(home)) {
                        throw new PageException("bad_index", "1 to " + PageLayout.getPageCount(home));
                    }
                    PageLayout.swapPages(home, page, to);
                    page = to;
                }
                JSONObject entry = PageLayout.getOrCreatePageEntry(home, page, now);
                if (body.has("hidden")) {
                    entry.put("hidden", body.optBoolean("hidden"));
                }
                if (body.has("rotate")) {
                    entry.put("rotate", body.optBoolean("rotate"));
                }
                entry.put("touched", now);
                ((int[]) this.fourth)[0] = page;
                return;
            }
        }
    }
}
