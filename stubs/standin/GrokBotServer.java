/*
 * A stand-in for the Grok Bot routine's webhook and its reply server (ntfy), for runs on this
 * machine: one HTTPS server on 127.0.0.1 (the app takes only https:// for both). POST to any path
 * but /<topic>/json is the webhook: it takes the app's request {question, lang, reply_topic, id,
 * reply_server, office?}, checks the sender key (Authorization: Bearer KEY) and publishes the answer
 * to reply_topic as the routine does: {"id", "text": "stand-in Grok Bot got: <question>", "lang"}
 * (for an office hire also "office": {"hired": {name, role}}). GET /<topic>/json?poll=1&since=SECONDS
 * answers the topic's messages since then as ntfy's JSON lines ({"event":"message","time","message"}).
 * The app's settings (prefs grokbot_direct): url https://127.0.0.1:8443/hook, key standin-key,
 * server https://127.0.0.1:8443/. Its certificate (made with keytool on the first run, kept in
 * -Dkeystore=FILE, default standin-grok.p12, password "standin") is what the app's JVM trusts:
 * -Djavax.net.ssl.trustStore=FILE -Djavax.net.ssl.trustStorePassword=standin.
 * Run: java -cp <classes>:<android-all> standin.GrokBotServer [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class GrokBotServer {
    public final HttpsServer server;
    public final String key;
    /** Published messages: {topic, time, message}. */
    public final List<JSONObject> messages = new ArrayList<>();

    public GrokBotServer(int port, String key, File keystore) throws Exception {
        this.key = key;
        server = WebServer.https(keystore, "ip:127.0.0.1", port);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        GrokBotServer grok = new GrokBotServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443, "standin-key",
                new File(System.getProperty("keystore", "standin-grok.p12")));
        grok.server.start();
        System.out.println("Grok Bot webhook and reply server stand-in on https://127.0.0.1:" + grok.server.getAddress().getPort());
        Thread.currentThread().join();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.endsWith("/json")) {
                String topic = path.substring(1, path.length() - 5);
                String query = ex.getRequestURI().getQuery();
                long since = query != null && query.matches(".*since=\\d+.*") ? Long.parseLong(query.replaceAll(".*since=(\\d+).*", "$1")) : 0;
                StringBuilder lines = new StringBuilder();
                synchronized (messages) {
                    for (JSONObject m : messages) {
                        if (!topic.equals(m.getString("topic")) || m.getLong("time") < since) continue;
                        lines.append(new JSONObject().put("event", "message").put("topic", topic).put("time", m.getLong("time"))
                                .put("message", m.getString("message"))).append('\n');
                    }
                }
                System.out.println("poll " + topic + " since " + since);
                reply(ex, 200, lines.toString());
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "");
                return;
            }
            if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "{\"error\":\"bad key\"}");
                return;
            }
            JSONObject ask = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println("webhook " + ask);
            JSONObject answer = new JSONObject().put("id", ask.optString("id")).put("lang", ask.optString("lang"))
                    .put("text", "stand-in Grok Bot got: " + ask.optString("question"));
            JSONObject office = ask.optJSONObject("office");
            if (office != null && "hire".equals(office.optString("action"))) {
                String name = office.optString("name", "");
                answer.put("office", new JSONObject().put("hired", new JSONObject().put("name", name.isEmpty() ? "Bot" : name)
                        .put("role", office.optString("role", ""))));
            }
            synchronized (messages) {
                messages.add(new JSONObject().put("topic", ask.optString("reply_topic")).put("time", System.currentTimeMillis() / 1000L)
                        .put("message", answer.toString()));
            }
            reply(ex, 200, "{\"ok\":true}");
        } catch (Exception e) {
            reply(ex, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
