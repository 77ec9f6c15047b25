/*
 * Carries one deferred action against a LinkService, with op choosing the case and value supplying
 * its string argument. run() dispatches on op to speak text, send a JSON event through the
 * service's server, forget a paired client, show a toast, or open an agent or skills page. If
 * building or sending an event fails, the exception is dropped. If a page launch throws a
 * RuntimeException, a warning is logged instead. The fields are final, so one instance repeats the
 * same action each time it runs.
 */
package app.ui;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import app.web.TextUtil;

import com.dorravio.home.AgentPageActivity;
import com.dorravio.home.SkillsActivity;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Runs a LinkService action with a string argument, selected by index.
 */
public final class CommandRunnable implements Runnable {

    /**
     * Picks the case in run(). Any value outside 0 to 7 falls to default, which sends a theme_set
     * event naming value as the theme.
     */
    public final int op;
    public final LinkService host;
    public final String value;

    /** Sends the "pause" action to the player. */
    public CommandRunnable (LinkService host) {
        op = 1;
        this.host = host;
        value = "pause";
    }

    public CommandRunnable (LinkService host, String s, int m) {
        op = m;
        this.host = host;
        value = s;
    }

    @Override
    public void run() {
        LinkService act = host;
        switch (op) {
            case 0:
                String s = value;
                // The TextToSpeech engine is created lazily. The first call stores the text in
                // pendingLabel and builds the engine with an InitListener of kind 3. A call before
                // ttsReady only overwrites pendingLabel, so just the latest text waits. Once
                // ready, queue mode 1 (QUEUE_ADD) appends the text behind any utterance already
                // playing.
                if (act.tts == null) { act.pendingLabel = s; act.tts = new TextToSpeech(act.context, new InitListener(3, act)); }
                else if (act.ttsReady) act.tts.speak(s, 1, null, "otv-notify");
                else act.pendingLabel = s;
                break;
            case 1:
                String action = value;
                // The event carries the action name and a timestamp from TextUtil.now(). A failure
                // while building the JSON or sending is dropped silently.
                try { act.server.sendEvent("cinemarchy_mpv", new JSONObject().put("action", action).put("at", TextUtil.now())); } catch (Exception ignored) {}
                break;
            case 2:
                String cmd = value;
                try { act.server.sendEvent("shortcut", new JSONObject().put("command", cmd)); } catch (Exception ignored) {}
                break;
            case 3:
                String name = value;
                // "Forget" on a paired PC's row: its sessions close, it leaves link.json, then the
                // menu and the other PCs hear of it.
                act.server.select(name, true);
                act.server.pairedClients.remove2(name);
                act.server.linkService.refresh(null);
                break;
            case 4:
                // Cases 4 and 6 behave the same: each shows value as a long toast.
                Toast.makeText(act.context, value, Toast.LENGTH_LONG).show();
                break;

            case 5:
                String t = value;
                act.getClass();
                try {
			AgentPageActivity page = AgentPageActivity.current;
                        // Opens the agent page with value as the only element of its list. A
                        // RuntimeException from building or starting the intent is logged, not
                        // rethrown.
                        act.context.startActivity(AgentPageActivity.createIntent(act.context, Collections.singletonList(t)));
		} catch (RuntimeException e) { Log.w("OmarchyLink", "page: " + e); }
                break;
            case 6:
                Toast.makeText(act.context, value, Toast.LENGTH_LONG).show();
                break;
            case 7:
                String agentsModel = value;
                act.getClass();
                try {
                        Context context = act.context;
                        // Opens the skills page with value as its second argument, logging rather
                        // than rethrowing a RuntimeException.
                        context.startActivity(SkillsActivity.createIntent(context, agentsModel));
                } catch (RuntimeException e) { Log.w("OmarchyLink", "skill ask: " + e); }
                break;
            default:
                String save = value;
                // Unlike the other event cases, this payload carries only the name, with no
                // timestamp.
                try { act.server.sendEvent("theme_set", new JSONObject().put("name", save)); } catch (Exception ignored) {}
                break;
        }
    }
}
