/*
 * A stand-in for a Philips Hue bridge, for runs on this machine: the app's hue_ip points at
 * 127.0.0.1:<port>. It keeps the bridge's lights, groups and paired users and answers the v1 API
 * the app uses: POST /api (pairing; error 101 until the link button is pressed, then a new
 * username), and for a paired user GET config, groups, groups/<id>, lights, PUT
 * groups/<id>/action and lights/<id>/state, which change the kept light states. An unknown user
 * gets error 1 (unauthorized user). The link button is pressed by pressLinkButton(), or by typing
 * a line on stdin when run alone: java -cp <classes>:<android-all> standin.HueBridgeServer [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HueBridgeServer {
    public final HttpServer server;
    public final JSONObject lights = new JSONObject();
    public final JSONObject groups = new JSONObject();
    public final JSONObject whitelist = new JSONObject();
    /** Pairing is open until this time (ms), as for 30 s after the real button is pressed. */
    public volatile long linkButtonUntil;

    public HueBridgeServer(int port) throws Exception {
        // The three lights and four groups are fixed, and every light stays reachable; a real
        // bridge reports whatever is paired with it.
        for (String[] l : new String[][]{{"1", "Ceiling"}, {"2", "Floor lamp"}, {"3", "TV backlight"}}) {
            lights.put(l[0], new JSONObject().put("name", l[1]).put("type", "Extended color light")
                    .put("state", new JSONObject().put("on", true).put("bri", 200).put("xy", new JSONArray("[0.4573,0.41]"))
                            .put("ct", 366).put("colormode", "ct").put("reachable", true)));
        }
        groups.put("1", group("Living room", "Room", "[\"1\",\"2\"]"));
        groups.put("2", group("TV corner", "Zone", "[\"2\",\"3\"]"));
        groups.put("3", group("TV area", "Entertainment", "[\"1\",\"2\",\"3\"]"));
        groups.put("4", group("Group for wall switch", "LightGroup", "[\"1\"]"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    static JSONObject group(String name, String type, String ids) throws Exception {
        return new JSONObject().put("name", name).put("type", type).put("lights", new JSONArray(ids))
                .put("action", new JSONObject().put("on", true).put("bri", 200));
    }

    public static void main(String[] args) throws Exception {
        HueBridgeServer hue = new HueBridgeServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("Hue bridge stand-in on 127.0.0.1:" + hue.port() + "; press Enter to press the link button");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        while (stdin.readLine() != null) {
            hue.pressLinkButton();
            System.out.println("link button pressed (30 s)");
        }
        Thread.currentThread().join();
    }

    public HueBridgeServer start() {
        server.start();
        return this;
    }

    public int port() { return server.getAddress().getPort(); }

    public void close() { server.stop(0); }

    public void pressLinkButton() { linkButtonUntil = System.currentTimeMillis() + 30000; }

    void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), body);
        } catch (Exception e) {
            reply = error(2, ex.getRequestURI().getPath(), "body contains invalid json");
        }
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }

    static String error(int type, String address, String description) {
        return "[{\"error\":{\"type\":" + type + ",\"address\":" + JSONObject.quote(address)
                + ",\"description\":" + JSONObject.quote(description) + "}}]";
    }

    synchronized String answer(String method, String path, String body) throws Exception {
        String[] p = path.replaceAll("/+$", "").split("/");
        // p[0] is "", p[1] "api", p[2] the username, then the resource
        if (p.length < 2 || !"api".equals(p[1])) return error(4, path, "method, " + method + ", not available for resource, " + path);
        if (p.length == 2) {
            if (!"POST".equals(method)) return error(4, "/", "method not available");
            if (!new JSONObject(body).has("devicetype")) return error(5, "/", "invalid/missing parameters in body");
            if (System.currentTimeMillis() > linkButtonUntil) return error(101, "", "link button not pressed");
            byte[] raw = new byte[20];
            new SecureRandom().nextBytes(raw);
            StringBuilder user = new StringBuilder();
            for (byte b : raw) user.append(String.format("%02x", b));
            whitelist.put(user.toString(), new JSONObject().put("name", new JSONObject(body).getString("devicetype")));
            return new JSONArray().put(new JSONObject().put("success", new JSONObject().put("username", user.toString()))).toString();
        }
        if (!whitelist.has(p[2])) return error(1, p.length > 3 ? "/" + p[3] : "/", "unauthorized user");
        String resource = p.length > 3 ? p[3] : "";
        if ("GET".equals(method) && "config".equals(resource)) {
            return new JSONObject().put("name", "Stand-in Hue").put("apiversion", "1.60.0")
                    .put("whitelist", whitelist).toString();
        }
        JSONObject table = "groups".equals(resource) ? groups : "lights".equals(resource) ? lights : null;
        // Resources other than config, groups and lights, such as scenes or sensors, get error 3
        // here.
        if (table == null) return error(3, "/" + resource, "resource, /" + resource + ", not available");
        if (p.length == 4 && "GET".equals(method)) return table.toString();
        // Group 0, which a real bridge treats as all lights, is not kept, so it gives error 3
        // here.
        JSONObject item = table.optJSONObject(p[4]);
        if (item == null) return error(3, "/" + resource + "/" + p[4], "resource, /" + resource + "/" + p[4] + ", not available");
        // A group comes back without the state object with all_on and any_on that a real bridge
        // adds.
        if (p.length == 5 && "GET".equals(method)) return item.toString();
        boolean action = p.length == 6 && "PUT".equals(method)
                && ("groups".equals(resource) ? "action" : "state").equals(p[5]);
        if (!action) return error(4, path, "method, " + method + ", not available for resource, " + path);
        JSONObject change = new JSONObject(body);
        JSONArray ids = "groups".equals(resource) ? item.getJSONArray("lights") : new JSONArray().put(p[4]);
        for (int i = 0; i < ids.length(); i++) apply(lights.getJSONObject(ids.getString(i)).getJSONObject("state"), change);
        if ("groups".equals(resource)) apply(item.getJSONObject("action"), change);
        JSONArray result = new JSONArray();
        for (Iterator<String> it = change.keys(); it.hasNext();) {
            String k = it.next();
            result.put(new JSONObject().put("success", new JSONObject().put(path.substring(4 + p[2].length()) + "/" + k, change.get(k))));
        }
        return result.toString();
    }

    /** Sets the given fields; xy, ct and hue/sat also set the light's colormode. */
    static void apply(JSONObject state, JSONObject change) throws Exception {
        for (Iterator<String> it = change.keys(); it.hasNext();) {
            String k = it.next();
            if ("transitiontime".equals(k)) continue;
            // Every other key is stored as sent, with no range check and no rejection of unknown
            // keys, so an increment such as bri_inc becomes a field instead of being added to bri
            // as a real bridge does.
            state.put(k, change.get(k));
            if ("xy".equals(k) || "ct".equals(k)) state.put("colormode", k);
            if ("hue".equals(k) || "sat".equals(k)) state.put("colormode", "hs");
        }
    }
}
