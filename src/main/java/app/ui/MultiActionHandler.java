package app.ui;

import com.dorravio.home.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.config.Utils;
import app.web.AgentApiServer;
import app.web.PageException;
import app.web.PageLayout;
import app.web.PageMutation;

/**
 * Menu rows of MainActivity that carry more than a kind, and the config writes they make.
 * Kind 0 writes one remote-key binding (key name, field, press kind, value), kind 1 unhides one
 * id, kind 2 switches one AI source on or off. Kind 3 is the token API's widget-page update
 * (PATCH/PUT /v1/widget-pages/{ref}): name, hidden, rotate, and index to swap places with another
 * page; the page's number after it goes back through idx[0].
 */
public final class MultiActionHandler implements ActionHandler, JsonHandler, PageMutation {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public MultiActionHandler(MainActivity activity, TvSettings settings, String id, String pkg, int kind) {
        this.kind = kind;
        this.first = activity;
        this.second = settings;
        this.third = id;
        this.fourth = pkg;
    }

    public MultiActionHandler(MainActivity activity, TvSettings settings, AiSource source, String state) {
        this.kind = 2;
        this.first = activity;
        this.second = settings;
        this.third = source;
        this.fourth = state;
    }

    /** keyName is the key without "KEYCODE_"; a null field or value clears the binding. */
    public MultiActionHandler(String keyName, String field, String pressKind, String value) {
        this.kind = 0;
        this.first = keyName;
        this.second = field;
        this.third = pressKind;
        this.fourth = value;
    }

    public MultiActionHandler(Object ref, JSONObject body, String raw, int[] idx, int kind) {
        this.kind = kind;
        this.first = ref;
        this.second = body;
        this.third = raw;
        this.fourth = idx;
    }

    @Override
    public final boolean handle(TextUpdate row) {
        MainActivity activity = (MainActivity) this.first;
        switch (this.kind) {
            case 1: {
                ArrayList hidden = new ArrayList(((TvSettings) this.second).hiddenIds);
                hidden.remove((String) this.third);
                // The hidden list reopens without the id; the grid gets the app back.
                activity.applyConfig("hidden", null, new HiddenListPayload(hidden));
                activity.reloadItems();
                return true;
            }
            default: {
                AiSource source = (AiSource) this.third;
                // A source the PC does not offer cannot be switched.
                if (!source.available) return true;
                activity.applyConfig("ai", source.name, this);
                return true;
            }
        }
    }

    @Override
    public final void handle(JSONObject cfg) throws PageException, JSONException {
        switch (this.kind) {
            case 3: {
                JSONObject body = (JSONObject) this.second;
                long now = AgentApiServer.nowSeconds();
                int page = PageLayout.resolvePage(cfg, this.first);
                if (body.has("name")) PageLayout.renamePage(cfg, page, body.optString("name"), now);
                if (body.has("hidden") || body.has("rotate")) {
                    if (page == 1 && body.optBoolean("hidden")) throw new PageException("home_page", "page 1 is the Home and cannot be hidden");
                    JSONObject entry = PageLayout.getOrCreatePageEntry(cfg, page, now);
                    if (body.has("hidden")) entry.put("hidden", body.optBoolean("hidden"));
                    if (body.has("rotate")) entry.put("rotate", body.optBoolean("rotate"));
                    entry.put("touched", now);
                }
                if (body.has("index")) {
                    int to = body.optInt("index", -1);
                    if (to < 1 || to > PageLayout.getPageCount(cfg)) throw new PageException(404, "no_such_page", String.valueOf(body.opt("index")), null);
                    if (to != page && (page == 1 || to == 1)) throw new PageException("home_page", "page 1 is the Home and keeps its place");
                    PageLayout.swapPages(cfg, page, to);
                    page = to;
                }
                ((int[]) this.fourth)[0] = page;
                return;
            }
            case 0: {
                JSONObject keys = cfg.optJSONObject("keys");
                if (keys == null) keys = Utils.createChildObject("keys", cfg);
                String keyName = (String) this.first;
                JSONObject binding = keys.optJSONObject(keyName);
                if (binding == null) binding = Utils.createChildObject(keyName, keys);
                String field = (String) this.second;
                String value = (String) this.fourth;
                if (field == null || value == null) binding.remove((String) this.third);
                else binding.put((String) this.third, new JSONObject().put(field, value));
                return;
            }
            default: {
                AiSource source = (AiSource) this.third;
                JSONArray sources = cfg.optJSONArray("aiSources");
                for (int i = 0; sources != null && i < sources.length(); i++) {
                    JSONObject item = sources.optJSONObject(i);
                    if (item != null && source.id.equals(item.optString("id"))) {
                        item.put("enabled", !source.enabled);
                    }
                }
                return;
            }
        }
    }
}
