package app.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remote panes (a JSON feed of label/value panes fetched from remotePanes.url and cached in
 * files/remote-panes.json), URL and package-name checks, and the header focus walk.
 */
public final class RemotePaneUtils {
    /** True while a fetch runs; cleared by the fetch task. */
    public static volatile boolean fetching;
    /** Set when the URL changes so the next refresh ignores the cache age. */
    public static volatile boolean forceRefresh;

    // Companion art tables (shape outlines, eye metrics, deform grids, colour groups, aliases,
    // animation states) are read by ColorUtils and OrbView. Their data is not in the tree: the
    // tables keep the sizes those readers index (11 colour groups of 4, 5 colour alias pairs,
    // 14 shapes, 28 shape alias pairs, 7 animation states of 4) with empty entries.
    public static final String[] colorPalette = blank(44);
    public static final String[] colorNames = blank(10);
    public static final String[] shapeNames = blank(14);
    public static final String[] shapeAliases = blank(56);
    public static final String[] shapePaths = blank(14);
    public static final String[] shapeMetrics = blank(14);
    public static final String[] shapeWeights = blank(14);
    public static final String[] animationStates = blank(28);

    private static String[] blank(int size) {
        String[] out = new String[size];
        Arrays.fill(out, "");
        return out;
    }

    /** Image/pane URLs: https anywhere, http only to a local address. */
    public static boolean isAllowedImageUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            URL parsed = new URL(url);
            if (parsed.getHost() == null || parsed.getHost().isEmpty()) return false;
            return "https".equals(parsed.getProtocol()) || "http".equals(parsed.getProtocol()) && isLocalUrl(parsed);
        } catch (Exception e) {
            return false;
        }
    }

    /** Loopback, site-local (10/8, 172.16/12, 192.168/16), link-local hosts and *.local names. */
    public static boolean isLocalUrl(URL url) {
        String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
        if (host.equals("localhost") || host.endsWith(".local")) return true;
        if (!host.matches("[0-9.]+") && !host.startsWith("[")) return false;
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }

    /** "aa:bb:cc:dd:ee:ff" or with '-' separators to 6 bytes; null when malformed. */
    public static byte[] parseMacAddress(String mac) {
        if (mac == null) return null;
        String[] parts = mac.trim().split("[:-]");
        if (parts.length != 6) return null;
        byte[] out = new byte[6];
        for (int i = 0; i < 6; i++) {
            if (!parts[i].matches("[0-9A-Fa-f]{2}")) return null;
            out[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return out;
    }

    /** Trimmed, valid package names in their order, without blanks or duplicates. */
    public static List<String> normalizePackages(List<String> packages) {
        ArrayList<String> out = new ArrayList<>();
        for (String raw : packages) {
            String name = raw == null ? "" : raw.trim();
            if (name.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+") && !out.contains(name)) out.add(name);
        }
        return out;
    }

    /** Index of the first item after (or before) the focused one that the filter accepts; -1 when none. */
    public static int findNext(List<? extends View> items, View focus, boolean forward, Predicate filter) {
        int index = items.indexOf(focus);
        if (index < 0) return -1;
        for (int i = index + (forward ? 1 : -1); i >= 0 && i < items.size(); i += forward ? 1 : -1) {
            if (filter.test(items.get(i))) return i;
        }
        return -1;
    }

    public static File cacheFile(Context context) {
        return new File(context.getFilesDir(), "remote-panes.json");
    }

    /** The cached feed ({url, fetchedAt, panes}) when it was fetched from this URL; else null. */
    public static JSONObject readCachedPane(Context context, String url) {
        if (url == null || url.isEmpty()) return null;
        File file = cacheFile(context);
        if (!file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            JSONObject root = new JSONObject(new String(readLimited(in, 262144), StandardCharsets.UTF_8));
            return url.equals(root.optString("url")) ? root : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Epoch seconds the pane was produced: its own "at", else the feed's fetch time. */
    public static long getFetchedSeconds(JSONObject root, JSONObject pane) {
        long at = pane != null ? pane.optLong("at", 0L) : 0L;
        return at > 0L ? at : root.optLong("fetchedAt", 0L) / 1000L;
    }

    /** Fetches the feed in the background when the cache is older than refreshSec (or forced). */
    public static void refreshRemotePanes(Context context, String url, int refreshSec, Runnable done) {
        if (url == null || url.isEmpty() || fetching) return;
        JSONObject cached = readCachedPane(context, url);
        long age = cached == null ? Long.MAX_VALUE
                : System.currentTimeMillis() - cached.optLong("fetchedAt", 0L);
        if (!forceRefresh && age < refreshSec * 1000L) return;
        forceRefresh = false;
        fetching = true;
        new Thread(new BackgroundTask3(url, context.getApplicationContext(), done, 15), "remote-panes").start();
    }

    /** Called with the raw and the accepted panes before the cache is written; logs rejected panes. */
    public static void onPanesFetched(Context context, JSONArray panes, JSONArray validPanes) {
        if (validPanes.length() < panes.length())
            Log.w("RemotePanes", (panes.length() - validPanes.length()) + " of " + panes.length() + " panes rejected");
    }

    /** Reads the stream, failing with IOException past max bytes. */
    public static byte[] readLimited(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) >= 0) {
            if (out.size() + read > max) throw new IOException("body over " + max + " bytes");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    // Crash log of the launcher: one crash time (epoch ms) a line in filesDir/launcher-crashes.txt.
    // A crash counts as recent for ten minutes.
    public static final long CRASH_WINDOW_MS = 10 * 60_000L;

    /** Crash times (Long) within the window before now, oldest first. */
    public static synchronized List<Long> readRecentCrashes(Context context, long now) {
        ArrayList<Long> recent = new ArrayList<>();
        File file = new File(context.getFilesDir(), "launcher-crashes.txt");
        if (!file.exists()) return recent;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) {
                try {
                    long at = Long.parseLong(line.trim());
                    if (at <= now && now - at < CRASH_WINDOW_MS) recent.add(at);
                } catch (NumberFormatException ignored) { }
            }
        } catch (Exception ignored) { }
        return recent;
    }

    /** Records a crash at now and returns the number of recent crashes, this one included. */
    public static synchronized int recordCrash(Context context, long now) {
        List<Long> recent = readRecentCrashes(context, now);
        recent.add(now);
        // Older entries are dropped on each write, so the file stays small.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "launcher-crashes.txt"))) {
            for (Long at : recent) writer.write(at + "\n");
        } catch (Exception ignored) { }
        return recent.size();
    }
}
