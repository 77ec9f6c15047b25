/*
 * A stand-in for a Philips TV's JointSpace ambilight API (version 6), for runs on this machine:
 * the app's ambilight_tv_ip (default 127.0.0.1) points at it, on the protocol's port 1925. It keeps
 * the ambilight mode and the four edge colours of layer 1 and answers GET/POST /6/ambilight/mode
 * ({"current":"internal"|"manual"|"expert"}) and GET/POST /6/ambilight/cached.
 * Run: java -cp <classes>:<android-all> standin.JointSpaceServer [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class JointSpaceServer {
    static final List<String> MODES = Arrays.asList("internal", "manual", "expert", "lounge");
    public final HttpServer server;
    public volatile String mode = "internal";
    /** {"layer1":{"left":{r,g,b},"top":…,"right":…,"bottom":…}} as last set. */
    public volatile JSONObject cached = new JSONObject();

    public JointSpaceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/6/ambilight/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        JointSpaceServer tv = new JointSpaceServer(args.length > 0 ? Integer.parseInt(args[0]) : 1925).start();
        System.out.println("JointSpace ambilight stand-in on 127.0.0.1:" + tv.port());
        Thread.currentThread().join();
    }

    public JointSpaceServer start() {
        server.start();
        return this;
    }

    public int port() { return server.getAddress().getPort(); }

    public void close() { server.stop(0); }

    void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String reply = "";
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String what = ex.getRequestURI().getPath().substring("/6/ambilight/".length());
            boolean post = "POST".equals(ex.getRequestMethod());
            if ("mode".equals(what)) {
                if (post) {
                    String want = new JSONObject(body).optString("current");
                    if (MODES.contains(want)) mode = want; else code = 400;
                } else {
                    reply = new JSONObject().put("current", mode).toString();
                }
            } else if ("cached".equals(what)) {
                if (post) {
                    JSONObject colours = new JSONObject(body);
                    // Colours are shown only while the TV is in manual mode.
                    if (colours.has("layer1") && "manual".equals(mode)) cached = colours; else code = 400;
                } else {
                    reply = cached.toString();
                }
            } else {
                code = 404;
            }
        } catch (Exception e) {
            code = 400;
        }
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }
}
