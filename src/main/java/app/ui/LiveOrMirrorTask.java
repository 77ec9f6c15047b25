/*
 * Runnable for two link actions, chosen by kind. One asks the link server to start or stop screen
 * mirroring, and the other opens LiveActivity's replay intent. The enabled flag picks start or
 * stop, or is passed on as the replay argument.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import com.dorravio.home.LiveActivity;

import app.web.TextUtil;

import org.json.JSONObject;

public final class LiveOrMirrorTask implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ LinkService link;
    public final /* synthetic */ boolean enabled;

    public LiveOrMirrorTask(LinkService link, boolean enabled, int kind) {
        this.kind = kind;
        this.link = link;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Listed first but taken only when kind is not 0.
            default:
                TextUtil client = this.link.server;
                boolean enabled = this.enabled;
                try {
                    // Send and JSON errors are swallowed, so the caller never sees a failed mirror
                    // request.
                    client.sendEvent("screen_mirror", new JSONObject().put("action", enabled ? "start" : "stop"));
                } catch (Exception ex) {
                }
                break;
            case 0:
                boolean reply = this.enabled;
                LinkService link = this.link;
                link.getClass();
                try {
                    // Launch errors are only logged.
                    link.context.startActivity(LiveActivity.replayIntent(link.context, reply));
                } catch (RuntimeException error) {
                    Log.w("OmarchyLink", "open live: " + error);
                }
                break;
        }
    }
}
