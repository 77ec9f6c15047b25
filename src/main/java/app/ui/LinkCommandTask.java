/*
 * Runnable that carries out one LinkService command, chosen by the constructor that built it. Kind
 * 0 sends an omastorm event to the link server with action and an optional key. Kind 1 opens
 * LiveActivity in debate or briefing mode with value as its arg extra.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorravio.home.LiveActivity;

import org.json.JSONObject;

public final class LinkCommandTask implements Runnable {
    /**
     * Set only by argument order: (link, action, value) gives 1 and (action, value, link) gives 0.
     */
    public final /* synthetic */ int kind;
    public final /* synthetic */ LinkService link;
    public final /* synthetic */ String action;
    public final /* synthetic */ String value;

    public LinkCommandTask(LinkService link, String action, String value) {
        kind = 1;
        this.link = link;
        this.action = action;
        this.value = value;
    }

    public LinkCommandTask(String action, String value, LinkService link) {
        kind = 0;
        this.action = action;
        this.value = value;
        this.link = link;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                String action = this.action;
                try {
                    JSONObject message = new JSONObject().put("action", action);
                    // When value is null, the key field is left out of the event rather than sent
                    // as null.
                    if (value != null) {
                        message.put("key", value);
                    }
                    link.server.sendEvent("omastorm", message);
                } catch (Exception ex) {
                }
                break;
            default:
                String name = this.action;
                link.getClass();
                try {
                    // Only the exact name debate selects debate mode; any other name, including
                    // null, opens briefing.
                    Intent intent = LiveActivity.modeIntent(link.context, !"debate".equals(name) ? "briefing" : "debate");
                    String argument = this.value;
                    // A null value is sent as an empty arg. Launch errors are logged, not
                    // rethrown.
                    link.context.startActivity(intent.putExtra("arg", argument == null ? "" : argument));
                } catch (RuntimeException error) {
                    Log.w("OmarchyLink", "studio: " + error);
                }
                break;
        }
    }
}
