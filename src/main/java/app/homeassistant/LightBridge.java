/*
 * Drives a set of lights over HTTP in one of two dialects chosen by mode: mode 0 calls a REST
 * service API with a bearer token, and any other mode talks to a bridge whose username sits in the
 * URL path and whose lights are addressed by group. Each action first checks isConfigured and
 * returns quietly when a setting is missing, then sends JSON through LightSupport.request, whose
 * exceptions reach the caller. snapshotStates captures light states as a JSON object keyed by
 * light id, in the shape applyStates replays. The static helpers turn raw discovery and pairing
 * replies into plain values.
 */
package app.homeassistant;

import app.config.Utils;
import app.ui.StatusResult;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LightBridge {
    /**
     * 0 selects the token-based service API; every other value, including the 1 that LightHubs
     * passes, takes the default branches.
     */
    public final int mode;
    /**
     * Mode 0: base URL, access token and comma-separated entity ids; otherwise bridge address,
     * paired username (put in the path by baseUrl) and group id. Never null after construction.
     */
    public final String host, credential, target;

    public LightBridge(int mode, String host, String credential, String target) {
        this.mode = mode;
        if (mode == 1) {
            this.host = host == null ? "" : host.trim();
            this.credential = credential == null ? "" : credential.trim();
            this.target = target == null ? "" : target.trim();
        } else {
            this.host = host == null ? "" : host.trim().replaceAll("/+$", "");
            this.credential = credential == null ? "" : credential.trim();
            this.target = target == null ? "" : target.trim();
        }
    }

    /**
     * Keeps trimmed entries of the form light.<lowercase letters, digits, underscores>; e.g. "
     * light.desk, switch.fan,light.Desk" yields ["light.desk"]. An empty string gives an empty
     * array.
     */
    public static JSONArray parseEntityIds(String csv) {
        JSONArray out = new JSONArray();
        for (String part : csv.split(",")) {
            String id = part.trim();
            if (id.matches("light\\.[a-z0-9_]+")) out.put(id);
        }
        return out;
    }

    /**
     * Collects each internalipaddress made only of hex digits, dots and colons, skipping
     * duplicates and entries without it; a body that is not a JSON array gives an empty list.
     */
    public static ArrayList parseBridgeAddresses(String body) {
        ArrayList ips = new ArrayList();
        try {
            JSONArray arr = new JSONArray(body.trim());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                String ip = o == null ? "" : o.optString("internalipaddress", "").trim();
                if (ip.matches("[0-9a-fA-F:.]+") && !ips.contains(ip)) ips.add(ip);
            }
        } catch (Exception ignored) {}
        return ips;
    }

    /**
     * Only the first element counts: a non-empty success.username is returned, an error becomes a
     * message (type 101 maps to the link-button prompt). Non-arrays, an empty username without
     * error, or neither key all end in "unexpected response".
     */
    public static StatusResult parsePairingResponse(String body) {
        try {
            JSONArray arr = new JSONArray(body.trim());
            JSONObject first = arr.optJSONObject(0);
            if (first == null) return new StatusResult(2, null, "empty response");
            JSONObject success = first.optJSONObject("success");
            if (success != null) {
                String user = success.optString("username", "").trim();
                if (!user.isEmpty()) return new StatusResult(2, user, null);
            }
            JSONObject error = first.optJSONObject("error");
            if (error != null) {
                int type = error.optInt("type", 0);
                return new StatusResult(2, null, type == 101
                		? "press the link button on the bridge" : error.optString("description", "error " + type));
            }
        } catch (Exception ignored) {}
        return new StatusResult(2, null, "unexpected response");
    }

    /**
     * Sends accent, or magenta when darken is set, read as 0xRRGGBB; brightness is a percentage,
     * which darken caps at 12 while lengthening the transition.
     */
    public void setColor(int accent, int magenta, int brightness, boolean darken) throws Exception {
        switch (mode) {
            case 0 -> {
            	int bg = darken ? magenta : accent;
                if (!isConfigured()) return;
                JSONArray rgb = new JSONArray()
                        .put(bg >> 16 & 0xFF).put(bg >> 8 & 0xFF).put(bg & 0xFF);
                // E.g. brightness 150 without darken sends 100 and 0 sends 1; with darken, 50
                // sends 12 and lower values pass unchanged.
                JSONObject body = new JSONObject()
                        .put("entity_id", parseEntityIds(target))
                        .put("rgb_color", rgb)
                        .put("brightness_pct", darken ? Math.min(brightness, 12) : Math.max(1, Math.min(100, brightness)))
                        .put("transition", darken ? 2 : 1);
                LightSupport.request("POST", Utils.appendTwo(new StringBuilder(),
                        host, "/api/services/light/turn_on"), body.toString(), credential, 3000);
            }
            // Converts the colour to xy chromaticity, pulls it into LightSupport.gamut and derives
            // bri from the brightest channel.
            default -> {
            	int c = darken ? magenta : accent;
                if (!isConfigured()) return;
                int r = c >> 16 & 0xFF;
                int g = c >> 8 & 0xFF;
                int b = c & 0xFF;
                // linearize removes the sRGB gamma so the fixed matrix applies to linear light; X,
                // Y and Z are then normalised to the xy pair.
                double R = LightSupport.linearize(r / 255.0);
                double G = LightSupport.linearize(g / 255.0);
                double B = LightSupport.linearize(b / 255.0);
                double X = R * 0.664511 + G * 0.154324 + B * 0.162028;
                double Y = R * 0.283881 + G * 0.668433 + B * 0.047685;
                double Z = R * 0.000088 + G * 0.072310 + B * 0.986039;
                double sum = X + Y + Z;
                // Pure black gives sum 0, so a fixed fallback point avoids dividing by zero.
                double[] xy = sum <= 0 ? new double[]{0.3127, 0.3290}
                        : new double[]{X / sum, Y / sum};
                double[][] gamut = LightSupport.gamut;
                // A point inside the triangle gets one sign on all three edges, so a mix of
                // negative and positive means xy lies outside; zero (on an edge) counts as
                // neither.
                boolean neg = LightSupport.edgeSide(xy, gamut[0], gamut[1]) < 0
                        || LightSupport.edgeSide(xy, gamut[1], gamut[2]) < 0
                        || LightSupport.edgeSide(xy, gamut[2], gamut[0]) < 0;
                boolean pos = LightSupport.edgeSide(xy, gamut[0], gamut[1]) > 0
                        || LightSupport.edgeSide(xy, gamut[1], gamut[2]) > 0
                        || LightSupport.edgeSide(xy, gamut[2], gamut[0]) > 0;
                // Outside the gamut triangle: move to the closest point on its edges
                if (neg && pos) {
                    double best = Double.MAX_VALUE;
                    double[] nearest = xy;
                    for (int i = 0; i < 3; i++) {
                        double[] a = gamut[i], bb = gamut[(i + 1) % 3];
                        double dx = bb[0] - a[0], dy = bb[1] - a[1];
                        // t is the projection of xy onto edge a-b as a fraction of its length,
                        // clamped to 0..1 to stay on the segment; squared distance suffices to
                        // pick the nearest.
                        double t = (dx * (xy[0] - a[0]) + dy * (xy[1] - a[1])) / (dx * dx + dy * dy);
                        t = Math.max(0, Math.min(1, t));
                        double px = a[0] + t * dx, py = a[1] + t * dy;
                        double dist = (px - xy[0]) * (px - xy[0]) + (py - xy[1]) * (py - xy[1]);
                        if (dist < best) { best = dist; nearest = new double[]{px, py}; }
                    }
                    xy = nearest;
                }
                xy = new double[]{Math.round(xy[0] * 10000d) / 10000d, Math.round(xy[1] * 10000d) / 10000d};
                int pct = darken ? Math.min(brightness, 12) : brightness;
                pct = Math.max(0, Math.min(100, pct));
                // E.g. 0xFF8000 at brightness 80 gives bri round(255/255*254*0.8) = 203; with
                // darken and brightness 50, pct is 12 and bri 30. Black gives 0 and is lifted to
                // 1.
                int bri = Math.max(1, Math.min(254, (int) Math.round(Math.max(r, Math.max(g, b)) / 255.0 * 254 * pct / 100.0)));
                JSONObject body = new JSONObject().put("on", true)
                        .put("xy", new JSONArray().put(xy[0]).put(xy[1]))
                        .put("bri", bri)
                        .put("transitiontime", darken ? 20 : 8);
                // No Authorization header: the username travels in the path built by baseUrl.
                LightSupport.request("PUT", Utils.appendTwo(new StringBuilder().append(baseUrl()).append("/groups/"),
                        target, "/action"), body.toString(), null, 2500);
            }
        }
    }

    public String baseUrl() {
        return "http://" + host + "/api/" + credential;
    }

    public void turnOff() throws Exception {
        switch (mode) {
            case 0 -> {
            	if (!isConfigured()) return;
                LightSupport.request("POST", Utils.appendTwo(new StringBuilder(),
                        host, "/api/services/light/turn_off"),
                        new JSONObject().put("entity_id", parseEntityIds(target)).put("transition", 1).toString(),
                        credential, 3000);
            }
            default -> {
            	if (!isConfigured()) return;
                LightSupport.request("PUT", Utils.appendTwo(new StringBuilder().append(baseUrl()).append("/groups/"),
                        target, "/action"), "{\"on\":false,\"transitiontime\":8}", null, 2500);
            }
        }
    }

    /**
     * Replays an object from snapshotStates, one request per light; a failing request throws and
     * the remaining lights are not sent.
     */
    public void applyStates(String json) throws Exception {
        switch (mode) {
            case 0 -> {
            	if (!isConfigured()) return;
                JSONObject states = new JSONObject(json);
                for (Iterator<String> it = states.keys(); it.hasNext();) {
                    String id = it.next();
                    JSONObject s = states.optJSONObject(id);
                    // Keys that are not light entity ids, and non-object values, are skipped.
                    if (s == null || !id.matches("light\\.[a-z0-9_]+")) continue;
                    String service;
                    JSONObject body = Utils.singleEntryJson("entity_id", id);
                    // An off light gets turn_off with only its id; an on light gets just the saved
                    // brightness and colour keys present.
                    if (!s.optBoolean("on", false)) {
                        service = "turn_off";
                    } else {
                        for (String k : new String[]{"brightness", "rgb_color", "color_temp_kelvin"})
                            if (s.has(k)) body.put(k, s.get(k));
                        body.put("transition", 1);
                        service = "turn_on";
                    }
                    LightSupport.request("POST", host + "/api/services/light/" + service,
                            body.toString(), credential, 3000);
                }
            }
            default -> {
            	if (!isConfigured()) return;
                JSONObject states = new JSONObject(json);
                for (Iterator<String> it = states.keys(); it.hasNext();) {
                    String id = it.next();
                    // The id goes into the URL path, so anything but letters, digits, underscore
                    // and hyphen is rejected.
                    if (!id.matches("[0-9A-Za-z_-]+")) continue;
                    JSONObject s = states.optJSONObject(id);
                    if (s == null) continue;
                    String url = baseUrl() + "/lights/" + id + "/state";
                    JSONObject body = new JSONObject();
                    boolean on = s.optBoolean("on", false);
                    if (on) {
                        for (String k : new String[]{"bri", "xy", "ct", "hue", "sat"})
                            if (s.has(k)) body.put(k, s.get(k));
                    }
                    LightSupport.request("PUT", url,
                            body.put("on", on).put("transitiontime", 8).toString(), null, 2500);
                }
            }
        }
    }

    /**
     * Returns null when nothing was captured, so callers can tell an empty snapshot apart.
     */
    public String snapshotStates() throws Exception {
        switch (mode) {
            case 0 -> {
            	if (!isConfigured()) return null;
                JSONArray ids = parseEntityIds(target);
                JSONObject out = new JSONObject();
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.optString(i);
                    JSONObject st = new JSONObject(LightSupport.request("GET", host + "/api/states/" + id, null, credential, 3000).trim());
                    JSONObject attrs = st.optJSONObject("attributes");
                    JSONObject s = new JSONObject().put("on", "on".equals(st.optString("state")));
                    if (attrs != null) {
                        if (!attrs.isNull("brightness") && attrs.has("brightness")) s.put("brightness", attrs.optInt("brightness"));
                        // This local mode shadows the mode field within the block.
                        String mode = attrs.optString("color_mode", "");
                        // Colour temperature wins when the light reports color_temp mode or has no
                        // rgb_color; otherwise the rgb triple is saved, so at most one colour key
                        // is stored.
                        if (("color_temp".equals(mode) || attrs.isNull("rgb_color")) && attrs.has("color_temp_kelvin") && !attrs.isNull("color_temp_kelvin")) s.put("color_temp_kelvin", attrs.optInt("color_temp_kelvin"));
                        else if (attrs.optJSONArray("rgb_color") != null) s.put("rgb_color", attrs.optJSONArray("rgb_color"));
                    }
                    out.put(id, s);
                }
                return out.length() == 0 ? null : out.toString();
            }
            default -> {
            	if (!isConfigured()) return null;
                // The group gives member ids and the full light list gives their states; members
                // absent from the list are skipped.
                JSONObject group = new JSONObject(LightSupport.request("GET", baseUrl() + "/groups/" + target, null, null, 2500).trim());
                JSONObject lights = new JSONObject(LightSupport.request("GET", baseUrl() + "/lights", null, null, 2500).trim());
                JSONArray ids = group.optJSONArray("lights");
                JSONObject out = new JSONObject();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    String id = ids.optString(i);
                    JSONObject st = lights.optJSONObject(id) == null ? null : lights.optJSONObject(id).optJSONObject("state");
                    if (st == null) continue;
                    JSONObject s = new JSONObject().put("on", st.optBoolean("on", false));
                    if (st.has("bri")) s.put("bri", st.optInt("bri"));
                    // Only fields matching colormode are saved, e.g. ct stores ct alone; an
                    // unknown mode stores on and bri only.
                    String cm = st.optString("colormode", "");
                    if ("xy".equals(cm) && st.optJSONArray("xy") != null) s.put("xy", st.optJSONArray("xy"));
                    else if ("ct".equals(cm) && st.has("ct")) s.put("ct", st.optInt("ct"));
                    else if ("hs".equals(cm) && st.has("hue")) s.put("hue", st.optInt("hue")).put("sat", st.optInt("sat"));
                    out.put(id, s);
                }
                return out.length() == 0 ? null : out.toString();
            }
        }
    }

    public String checkStatus() {
        switch (mode) {
            case 0 -> {
                if (!host.startsWith("http")) return "no url";
                if (credential.isEmpty()) return "no token";
                try {
                    LightSupport.request("GET", host + "/api/", null, credential, 3000);
                    return "ok \u00b7 Home Assistant";
                } catch (Exception e) {
                    // request reports failures as "http <code>", so 401 becomes unauthorized;
                    // timeouts, other codes and a null message all map to unreachable.
                    return String.valueOf(e.getMessage()).contains("401") ? "error: unauthorized"
                            : "error: unreachable";
                }
            }
            default -> {
                if (host.isEmpty()) return "no bridge";
                if (credential.isEmpty()) return "not paired";
                String status = "error: unreachable";
                try {
                    String body = LightSupport.request("GET", baseUrl() + "/config", null, null, 2500);
                    // A JSON array reply, or an object lacking whitelist and name, counts as
                    // unauthorized; any exception keeps the unreachable default.
                    JSONObject config = body.trim().startsWith("[") ? null : new JSONObject(body);
                    status = config != null && (config.has("whitelist") || config.has("name"))
                            ? "ok \u00b7 " + config.optString("name", "Hue Bridge") : "error: unauthorized";
                } catch (Exception ignored) {}
                return status;
            }
        }
    }

    public boolean isConfigured() {
        return switch (mode) {
            case 0 -> host.startsWith("http") && !credential.isEmpty() && !target.isEmpty();
            default -> !host.isEmpty() && !credential.isEmpty() && !target.isEmpty();
        };
    }

    /**
     * Keeps Entertainment, Room and Zone groups with their light counts; Entertainment groups come
     * first, then Room and Zone, each in key order. A failed request throws; a malformed body
     * yields an empty or partial list.
     */
    public ArrayList listGroups() throws Exception {
        String body = LightSupport.request("GET", baseUrl() + "/groups", null, null, 3000);

        ArrayList rooms = new ArrayList(), zones = new ArrayList();
        try {
            JSONObject top = new JSONObject(body.trim());
            for (Iterator it = top.keys(); it.hasNext();) {
            	String id = (String) it.next();
                JSONObject g = top.optJSONObject(id);
                if (g == null) continue;
                String type = g.optString("type", "");
                if (!("Entertainment".equals(type) || "Room".equals(type) || "Zone".equals(type))) continue;
                JSONArray lights = g.optJSONArray("lights");
                String name = g.optString("name", "Group " + id);
                LightGroup lg = new LightGroup((lights == null ? 0 : lights.length()), id, name, type);
                (("Entertainment".equals(type) ? rooms : zones)).add(lg);
            }
        } catch (Exception ignored) {}
        rooms.addAll(zones);
        return rooms;
    }
}
