package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one prompt to the connected PCs, on LinkService.executor. kind 0: a prompt to one PC agent
 * ("agent_ask"; the answer comes back as agent_answer, a failure as agent_ask_error). kind 1: a
 * message to the PC's Grok Bot companion ("grokbot_ask"; answered by grokbot_answer or
 * grokbot_error). The request id travels with the message and comes back with the answer.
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
        String error = null;
        try {
            if (service == null || service.server == null || service.server.clients.isEmpty()) {
                error = "not_connected";
            } else if (kind == 0) {
                service.server.sendEvent("agent_ask", new JSONObject().put("id", requestId)
                        .put("agent", agentId).put("text", text));
            } else {
                service.server.sendEvent("grokbot_ask", new JSONObject().put("id", requestId)
                        .put("text", text));
            }
        } catch (JSONException e) {
            error = "bad_request";
        }
        if (error == null) {
            return;
        }
        if (kind == 0) {
            LinkService.reportAskError(requestId, agentId, error);
        } else {
            LinkService.notifyGrokbotError(requestId, error);
        }
    }
}
