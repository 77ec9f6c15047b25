/*
 * Shared helpers for the light code: string settings in a private preferences file, a blocking
 * JSON-over-HTTP request, and the colour maths and leave-mode list used by LightBridge and
 * LightLifecycle. request blocks until the whole reply is read.
 */
package app.homeassistant;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public abstract class LightSupport {
    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("omarchy_lights", Context.MODE_PRIVATE);
    }

    /**
     * Missing keys read as "", so callers test isEmpty rather than null.
     */
    public static String getPref(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setPref(Context context, String key, String value) {
        // Values are trimmed, null is stored as "", and apply writes asynchronously.
        prefs(context).edit().putString(key, value == null ? "" : value.trim()).apply();
    }

    /**
     * Sends body as UTF-8 JSON when non-null and a Bearer header when auth is non-null; one
     * timeout covers connect and each read. Returns "" when there is no stream; status 400 or more
     * throws "http <code>" after reading the error body.
     */
    public static String request(String method, String url, String body, String auth, int timeoutMs) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(timeoutMs);
        http.setReadTimeout(timeoutMs);
        http.setRequestMethod(method);
        if (auth != null) http.setRequestProperty("Authorization", "Bearer " + auth);
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = http.getResponseCode();
        InputStream in = code >= 400 ? http.getErrorStream() : http.getInputStream();
        String text = "";
        if (in != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            long total = 0;
            int n;
            try {
                while ((n = in.read(chunk)) > 0) {
                    total += n;
                    // The 32 MiB cap makes an endless body throw too_large instead of filling
                    // memory.
                    if (total > 32L * 1024 * 1024) throw new Exception("too_large");
                    buf.write(chunk, 0, n);
                }
            } finally {
                in.close();
                http.disconnect();
            }
            text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
        http.disconnect();
        if (code >= 400) throw new Exception("http " + code);
        return text;
    }


    public static double linearize(double c) {
        // E.g. 0.5 becomes about 0.214, while 0.02 takes the linear part and becomes about
        // 0.00155.
        return c > 0.04045 ? Math.pow((c + 0.055) / 1.055, 2.4) : c / 12.92;
    }

    /**
     * Corner order matters: setColor walks edges 0-1, 1-2 and 2-0.
     */
    public final static double[][] gamut = {{0.6915, 0.3083}, {0.1700, 0.7000}, {0.1532, 0.0475}};

    // Sign tells on which side of the edge a-b the point p lies
    public static double edgeSide(double[] p, double[] a, double[] b) {
        // Zero when p lies on the line through a and b; setColor only compares signs, so winding
        // order does not matter.
        return (p[0] - b[0]) * (a[1] - b[1]) - (a[0] - b[0]) * (p[1] - b[1]);
    }

    public final static String[] leaveModes = new String[]{"off", "restore", "keep"};

    public final static String normalizeLeaveMode(String s) {
        // Null or unknown values fall back to "off".
        for (String m : leaveModes) if (m.equals(s)) return m;
        return "off";
    }
}
