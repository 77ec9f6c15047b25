/*
 * Background job that sends one request event through the TextUtil held by a LinkService. Mode 0
 * sends the payload as an ask event, mode 1 builds an office_hire event from checked and clipped
 * fields, and any other mode sends the payload as ai_sources. Each mode refuses a call as busy
 * while a recent send is flagged, then picks a target session, sends, and records the send time
 * and flag on the TextUtil. The callback is posted through LinkService.mainHandler, wrapped in a
 * ConsumerRunnable whose mode matches, so it runs on that handler's thread.
 */
package app.ui;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import app.web.TextUtil;
import app.web.WebSocketSession;

/**
 * Each mode sends one event to an open socket while holding the TextUtil lock. It then posts the
 * result to the callback: null on success, otherwise an error word.
 */
public final class ServerRequestRunnable implements Runnable {

    public final int mode;
    public final LinkService server;
    public final JSONObject payload;
    public final Consumer callback;

    public ServerRequestRunnable(LinkService server, JSONObject payload, Consumer callback, int mode) {
        this.mode = mode;
        this.server = server;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                LinkService service = server;
                JSONObject jsonPayload = payload;
                Consumer callbackConsumer = callback;
                TextUtil homeClient = service.server;
                String errorMsg;
                // Holding the TextUtil lock makes the busy check, the session scan and the update
                // of sending and lastSendMs one step, so two runs of this class cannot both pass
                // the check.
                synchronized (homeClient) {
                    long now = System.currentTimeMillis();
                    // A call counts as busy only while sending is set and under 3000 ms have
                    // passed: after a send at 10000, a call at 12000 is refused and one at 13500
                    // goes through.
                    if (homeClient.sending && now - homeClient.lastSendMs < 3000L) {
                        errorMsg = "busy";
                    } else {
                        WebSocketSession target = null;
                        for (WebSocketSession client : homeClient.clients) {
                            // The first open session becomes the target, and a later open session
                            // replaces it only if its token equals preferredToken. With open
                            // sessions A (other token) and B (preferred token) in that order, B is
                            // chosen; with no preferred match, A stays.
                            if (!client.closed && (target == null || client.token.equals(homeClient.preferredToken))) {
                                target = client;
                            }
                        }
                        if (target == null) {
                            errorMsg = "not_connected";
                        } else {
                            try {
                                target.sendEvent("ask", jsonPayload);
                                // Time and flag are recorded only after sendEvent returns, so a
                                // failed send does not start a busy window.
                                homeClient.lastSendMs = now;
                                homeClient.sending = true;
                                errorMsg = null;
                            } catch (IOException e) {
                                // A session whose send throws is closed, and the callback is told
                                // not_connected.
                                target.close();
                                errorMsg = "not_connected";
                            }
                        }
                    }
                }
                LinkService.mainHandler.post(new ConsumerRunnable(callbackConsumer, errorMsg, 0));
                break;
            case 1:
                LinkService orderService = server;
                JSONObject officePayload = payload;
                Consumer officeCallback = callback;
                TextUtil orderClient = orderService.server;
                String orderError;
                synchronized (orderClient) {
                    String provider = officePayload.optString("provider", "");
                    // Requests need a non-empty id and a provider equal to one of the two accepted
                    // names; anything else gets bad_request before the busy check.
                    if (officePayload.optString("id", "").isEmpty() || (!"claude".equals(provider) && !"chatgpt".equals(provider))) {
                        orderError = "bad_request";
                    } else {
                        long now = System.currentTimeMillis();
                        if (orderClient.sending && now - orderClient.lastSendMs < 3000L) {
                            orderError = "busy";
                        } else {
                            WebSocketSession target = null;
                            for (WebSocketSession client : orderClient.clients) {
                                if (!client.closed && (target == null || client.token.equals(orderClient.preferredToken))) {
                                    target = client;
                                }
                            }
                            if (target == null) {
                                orderError = "not_connected";
                            } else {
                                try {
                                    // Fields are copied into a fresh object through TextUtil.clip,
                                    // with limits of 64 for id, 24 for name, 40 for role and 600
                                    // for description; the already checked provider is copied as
                                    // is.
                                    target.sendEvent("office_hire", new JSONObject().put("id", TextUtil.clip(64, officePayload.optString("id"))).put("provider", provider).put("name", TextUtil.clip(24, officePayload.optString("name", ""))).put("role", TextUtil.clip(40, officePayload.optString("role", ""))).put("description", TextUtil.clip(600, officePayload.optString("description", ""))));
                                    orderClient.lastSendMs = now;
                                    orderClient.sending = true;
                                    orderError = null;
                                } catch (JSONException e) {
                                    // A JSONException while building the object is reported as
                                    // bad_request, and the session is left open.
                                    orderError = "bad_request";
                                } catch (IOException e) {
                                    target.close();
                                    orderError = "not_connected";
                                }
                            }
                        }
                    }
                }
                LinkService.mainHandler.post(new ConsumerRunnable((StatusCallback) officeCallback, orderError, 1));
                break;
            default:
                LinkService openService = server;
                JSONObject sourcesPayload = payload;
                Consumer openCallback = callback;
                TextUtil openClient = openService.server;
                String openError;
                synchronized (openClient) {
                    long now = System.currentTimeMillis();
                    // This mode keeps its own timestamp, lastAiSendMs, with a 1000 ms window but
                    // shares the sending flag with the other modes; it prefers sessions whose
                    // token equals aiToken.
                    if (openClient.sending && now - openClient.lastAiSendMs < 1000L) {
                        openError = "busy";
                    } else {
                        WebSocketSession target = null;
                        for (WebSocketSession client : openClient.clients) {
                            if (!client.closed && (target == null || client.token.equals(openClient.aiToken))) {
                                target = client;
                            }
                        }
                        if (target == null) {
                            openError = "not_connected";
                        } else {
                            try {
                                target.sendEvent("ai_sources", sourcesPayload);
                                openClient.lastAiSendMs = now;
                                openClient.sending = true;
                                openError = null;
                            } catch (IOException e) {
                                target.close();
                                openError = "not_connected";
                            }
                        }
                    }
                }
                LinkService.mainHandler.post(new ConsumerRunnable((BusyResultConsumer) openCallback, openError, 2));
                break;
        }
    }
}
