/*
 * Builds an intent for AgentQuestionActivity and then shows fallbackMessage as a long toast. The
 * intent carries the session, question, source, history and timestamp, plus detail, risk and a
 * JSON preview from AgentBoard. While LiveCornerOverlay.canShow() is true, the intent is parked on
 * the overlay and the overlay is refreshed. If the overlay's layout then exists, the run ends
 * there without starting an activity and without the toast. Otherwise the activity is started
 * directly.
 */
package app.ui;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import app.web.AgentBoard;

import com.dorravio.home.AgentQuestionActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Opens the agent question screen (or hands it to the corner overlay while that is showing), then shows
 * the given message as a toast.
 */
public final class AskAgentRunnable implements Runnable {
    public final LinkService host;
    public final String question;
    public final String sessionId;
    public final String source;
    public final List history;
    public final long timestamp;
    public final String detail;
    public final String risk;
    public final String fallbackMessage;

    public AskAgentRunnable(LinkService host, String question, String sessionId, String source, ArrayList history,
                     long timestamp, String detail, String risk, String fallbackMessage) {
        this.host = host;
        this.question = question;
        this.sessionId = sessionId;
        this.source = source;
        this.history = history;
        this.timestamp = timestamp;
        this.detail = detail;
        this.risk = risk;
        this.fallbackMessage = fallbackMessage;
    }

    @Override
    public final void run() {
        String question = this.question;
        String sessionId = this.sessionId;
        String source = this.source;
        List history = this.history;
        long timestamp = this.timestamp;
        LinkService host = this.host;
        // Throws NullPointerException before the try block if host is null, so that case is not
        // caught below.
        host.getClass();
        try {
            AgentBoard board = AgentBoard.INSTANCE;
            long now = System.currentTimeMillis();
            // The preview may be null; the extra then becomes an empty string.
            JSONObject preview = board.preview(now, question);
            Intent newIntent = AgentQuestionActivity.createIntent(host.context, sessionId, question, source, history, timestamp);
            String detail = this.detail;
            // Null detail and risk are sent as empty strings, so these extras are never null.
            if (detail == null) {
                detail = "";
            }
            Intent withDetail = newIntent.putExtra("detail", detail);
            String risk = this.risk;
            if (risk == null) {
                risk = "";
            }
            Intent activityIntent = withDetail.putExtra("risk", risk)
                    .putExtra("preview", preview != null ? preview.toString() : "");
            if (LiveCornerOverlay.canShow()) {
                /* The overlay keeps the intent; while its layout is up it is focused and hidden again after 15 s */
                LiveCornerOverlay.pendingIntent = activityIntent;
                LiveCornerOverlay.lastEventAt = timestamp;
                LiveCornerOverlay.refresh();

                // If the refresh left no overlay layout, control falls through to startActivity.
                if (LiveCornerOverlay.overlayLayout != null) {
                    LiveCornerOverlay.setFocusable(true);
                    // Removing the pending hide before posting it again restarts the 15 s timer
                    // instead of stacking a second hide.
                    LiveCornerOverlay.mainHandler.removeCallbacks(LiveCornerOverlay.hideTask);
                    LiveCornerOverlay.mainHandler.postDelayed(LiveCornerOverlay.hideTask, 15000L);
                    return;
                }
            }
            host.context.startActivity(activityIntent);
        } catch (RuntimeException e) {
            Log.w("OmarchyLink", "ask: " + e);
        }
        String fallbackMessage = this.fallbackMessage;
        Toast.makeText(host.context, fallbackMessage, Toast.LENGTH_LONG).show();
    }
}
