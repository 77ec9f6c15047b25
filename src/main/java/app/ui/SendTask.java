package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a prompt to the PC over the link: kind 0 to one PC agent ("agent_ask", from
 * AgentActivity), kind 1 to the PC companion chat ("grokbot_ask", from ChatSendListener). When no
 * PC takes it, the error is reported under the request id the way the PC reports its own.
 */
public final class SendTask implements Runnable {
    public final int kind;
    public final LinkService service;
    public final String requestId;
    public final String agentId;
    public final String text;

    public SendTask(LinkService service, String requestId, String agentId, String text) {
        this.kind = 0;
        this.service = service;
        this.requestId = requestId;
        this.agentId = agentId;
        this.text = text;
    }

    public SendTask(LinkService service, String requestId, String text) {
        this.kind = 1;
        this.service = service;
        this.requestId = requestId;
        this.agentId = null;
        this.text = text;
    }

    @Override
    public final void run() {
        boolean sent = false;
        try {
            switch (kind) {
                case 0:
                    sent = service.server.sendTo("agent_ask", new JSONObject().put("id", requestId)
                            .put("agent", agentId).put("text", app.web.TextUtil.clip(2000, text)));
                    break;
                default:
                    sent = service.server.sendTo("grokbot_ask", new JSONObject().put("id", requestId)
                            .put("text", app.web.TextUtil.clip(2000, text)));
                    break;
            }
        } catch (JSONException ignored) {
        }
        if (sent) return;
        if (kind == 0) {
            LinkService.reportAskError(requestId, agentId, "not_connected");
        } else {
            LinkService.notifyGrokbotError(requestId, "not_connected");
        }
    }
}
