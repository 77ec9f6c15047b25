/*
 * Shared action object whose three slots change meaning with kind. As a page mutation, kind 2
 * selects a widget page and any other kind removes one; results go back through an int[] slot. As
 * a JSON patch it replaces the "cinemarchy" library and continue-watching lists. As a UI action,
 * kind 0 opens the key-binding menu for a remote button and any other kind cycles the launcher
 * theme.
 */
package app.ui;

import com.dorravio.home.MainActivity;

import app.web.AgentApiServer;
import app.web.JsonPatch;
import app.web.PageException;
import app.web.PageLayout;
import app.web.PageMutation;
import app.web.TextUtil;
import app.config.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaskAction implements ActionHandler, PageMutation, JsonPatch {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public TaskAction(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // app.web.PageMutation
    public void handle(JSONObject job) throws PageException, JSONException {
        switch (this.kind) {
            case 2:
                // Page indices are 1-based; one outside 1..page count raises a 404 "no_such_page"
                // PageException carrying second, before the job is changed.
                int idx = PageLayout.lookupPageIndex(job, this.first);
                if (idx < 1 || idx > PageLayout.getPageCount(job)) {
                    throw new PageException(404, "no_such_page", (String) this.second, null);
                }
                job.put("widgetPageCurrent", idx)
                        .put("widgetPageShowAt", System.currentTimeMillis());
                ((int[]) this.third)[0] = idx;
                break;
            default:
                AgentApiServer.nowSeconds();
                ((int[]) this.first)[0] = PageLayout.removePage(job, this.second, this.third);
                break;
        }
    }

    @Override // app.web.JsonPatch
    public void apply2(JSONObject board) throws JSONException {
        ((TextUtil) this.first).getClass();
        JSONObject block = board.optJSONObject("cinemarchy");
        // The block is created when absent; each call replaces both lists and stamps the time.
        if (block == null) block = Utils.createChildObject("cinemarchy", board);
        block.put("library", (JSONArray) this.second)
                .put("continueWatching", (JSONArray) this.third)
                .put("at", TextUtil.now());
    }

    @Override // app.ui.ActionHandler
    public boolean handle(TextUpdate context) {
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) first;
                MainActivity.statusText = ((RemoteButton) second).key;
                // The status text takes the button's key name (the "keys" entry the binding rows
                // write) before the key-binding menu opens.
                mainActivity.showMenu(mainActivity.buildKeyBindingMenu((PlaylistBundle) third, (RemoteButton) second));
                return true;
            }
            default: {
                MainActivity mainActivity = (MainActivity) first;
                // The next theme follows the current palette's name in the given cycle; it is
                // saved under "launcher" with third as the key and then sent to notifyTv.
                String nextTheme = MainActivity.nextInCycle((String[]) second, ThemePalette.current().name);
                SettingWriter3 cfg = new SettingWriter3(3, nextTheme);
                mainActivity.applyConfig("launcher", (String) third, cfg);
                mainActivity.notifyTv(nextTheme);
                return true;
            }
        }
    }
}
