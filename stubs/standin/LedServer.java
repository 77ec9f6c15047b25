/*
 * A stand-in for an LED light the app's ambilight_host points at, for runs on this machine, in
 * both forms the app speaks: WLED's JSON API (GET/POST /json/state: on, bri, transition, seg[].col,
 * seg[].fx, udpn.recv are kept and merged) and Hyperion's JSON-RPC over HTTP (POST /json-rpc:
 * "color" sets a colour at a priority, "clear" removes it, "serverinfo" lists the active ones;
 * the lowest priority number wins). Point ambilight_host at 127.0.0.1:<port> for WLED, or at
 * 127.0.0.1:19444 for Hyperion. Run: java -cp <classes>:<android-all> standin.LedServer [port ...]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LedServer {
    public final HttpServer server;
    /** WLED state. */
    public final JSONObject state;
    /** Hyperion: priority -> {color, origin}. */
    public final TreeMap<Integer, JSONObject> priorities = new TreeMap<>();

    public LedServer(int port) throws Exception {
        state = new JSONObject().put("on", false).put("bri", 128).put("transition", 7)
                .put("seg", new JSONArray().put(new JSONObject().put("id", 0).put("fx", 0)
                        .put("col", new JSONArray("[[255,160,0],[0,0,0],[0,0,0]]"))))
                .put("udpn", new JSONObject().put("send", false).put("recv", true));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/json/state", this::wled);
        server.createContext("/json-rpc", this::hyperion);
    }

    public static void main(String[] args) throws Exception {
        for (String port : args.length > 0 ? args : new String[]{"8088", "19444"}) {
            System.out.println("LED stand-in (WLED /json/state, Hyperion /json-rpc) on 127.0.0.1:"
                    + new LedServer(Integer.parseInt(port)).start().port());
        }
        Thread.currentThread().join();
    }

    public LedServer start() {
        server.start();
        return this;
    }

    public int port() { return server.getAddress().getPort(); }

    public void close() { server.stop(0); }

    void wled(HttpExchange ex) throws IOException {
        String reply;
        int code = 200;
        try {
            synchronized (this) {
                if ("POST".equals(ex.getRequestMethod())) {
                    merge(state, new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                    // Always answers success, even for "v":true, which asks real WLED for the full
                    // state; here v is just merged in.
                    reply = "{\"success\":true}";
                } else {
                    reply = state.toString();
                }
            }
        } catch (Exception e) {
            code = 400;
            reply = "{\"error\":9}";
        }
        send(ex, code, reply);
    }

    /** WLED merges objects key by key; segment entries merge by position. */
    static void merge(JSONObject into, JSONObject change) throws Exception {
        for (Iterator<String> it = change.keys(); it.hasNext();) {
            String k = it.next();
            Object v = change.get(k);
            if (v instanceof JSONObject && into.optJSONObject(k) != null) {
                merge(into.getJSONObject(k), (JSONObject) v);
            } else if ("seg".equals(k) && v instanceof JSONArray) {
                JSONArray segs = into.getJSONArray("seg");
                for (int i = 0; i < ((JSONArray) v).length(); i++) {
                    JSONObject seg = ((JSONArray) v).getJSONObject(i);
                    // Segments are matched by position only; real WLED matches an entry that has
                    // an id to the segment with that id.
                    if (i < segs.length()) merge(segs.getJSONObject(i), seg); else segs.put(seg);
                }
            } else {
                // Plain values replace the old ones as given, so the toggle value "t" that real
                // WLED accepts for on is stored as the string.
                into.put(k, v);
            }
        }
    }

    void hyperion(HttpExchange ex) throws IOException {
        String reply;
        try {
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String command = req.optString("command");
            JSONObject answer = new JSONObject().put("command", command).put("success", true);
            synchronized (this) {
                switch (command) {
                    case "color":
                        // Any duration in the request is ignored, so an entry stays until cleared,
                        // whereas real Hyperion drops it when the duration runs out.
                        priorities.put(req.getInt("priority"), new JSONObject().put("color", req.getJSONArray("color"))
                                .put("origin", req.optString("origin", "")));
                        break;
                    case "clear":
                        if (req.getInt("priority") < 0) priorities.clear(); else priorities.remove(req.getInt("priority"));
                        break;
                    case "serverinfo": {
                        JSONArray active = new JSONArray();
                        for (Map.Entry<Integer, JSONObject> e : priorities.entrySet()) {
                            active.put(new JSONObject(e.getValue().toString()).put("priority", e.getKey()));
                        }
                        answer.put("info", new JSONObject().put("priorities", active));
                        break;
                    }
                    default:
                        answer.put("success", false).put("error", "Unknown command");
                }
            }
            reply = answer.toString();
        } catch (Exception e) {
            reply = "{\"success\":false,\"error\":\"Errors during message parsing\"}";
        }
        send(ex, 200, reply);
    }

    static void send(HttpExchange ex, int code, String reply) throws IOException {
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }
}
