package app.iptv;

import android.content.Context;

import app.config.Utils;
import app.playlist.EpgProgram;
import app.playlist.LabelHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IPTV settings and downloads. The config keeps them under cinemarchy.iptv: "playlists" (objects
 * with name and url), "epg" (an XMLTV URL) and "userAgent". Downloads are cached as files in the
 * cache directory; the favourites and the last channel live in the preferences "omarchy_iptv".
 */
public final class IntArrays {

    /** Programmes of the loaded EPG by channel key (tvg-id, tvg-name or name); null before a load. */
    public static volatile HashMap<String, List<EpgProgram>> epgByKey;

    private IntArrays() {
    }

    /** The cinemarchy.iptv object of the config, or null when there is none. */
    public static JSONObject iptvSection(JSONObject config) {
        JSONObject cinemarchy = config == null ? null : config.optJSONObject("cinemarchy");
        return cinemarchy == null ? null : cinemarchy.optJSONObject("iptv");
    }

    /** The configured playlist URLs, in order, each as the label of a LabelHolder. Invalid ones are left out. */
    public static ArrayList<LabelHolder> parsePlaylists(JSONObject config) {
        ArrayList<LabelHolder> out = new ArrayList<>();
        JSONObject iptv = iptvSection(config);
        JSONArray playlists = iptv == null ? null : iptv.optJSONArray("playlists");
        if (playlists == null) {
            return out;
        }
        for (int i = 0; i < playlists.length(); i++) {
            JSONObject playlist = playlists.optJSONObject(i);
            String url = playlist == null ? playlists.optString(i, "") : playlist.optString("url", "");
            if (isValidUrl(url.trim())) {
                out.add(new LabelHolder(url.trim()));
            }
        }
        return out;
    }

    /** Adds a playlist {name, url} to cinemarchy.iptv.playlists; a URL already listed is not added twice. */
    public static void addPlaylist(JSONObject config, String name, String url) throws JSONException {
        JSONObject cinemarchy = config.optJSONObject("cinemarchy");
        if (cinemarchy == null) cinemarchy = Utils.createChildObject("cinemarchy", config);
        JSONObject iptv = cinemarchy.optJSONObject("iptv");
        if (iptv == null) iptv = Utils.createChildObject("iptv", cinemarchy);
        JSONArray playlists = iptv.optJSONArray("playlists");
        if (playlists == null) {
            playlists = new JSONArray();
            iptv.put("playlists", playlists);
        }
        for (int i = 0; i < playlists.length(); i++) {
            JSONObject playlist = playlists.optJSONObject(i);
            if (playlist != null && url.equals(playlist.optString("url"))) {
                return;
            }
        }
        playlists.put(new JSONObject().put("name", name).put("url", url));
    }

    /** An http or https URL with a host and no spaces. */
    public static boolean isValidUrl(String url) {
        if (url == null || url.isEmpty() || url.indexOf(' ') >= 0) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** Keeps the URL of the channel last played, for the LAST row. */
    public static void saveLastChannel(Context context, String url) {
        context.getApplicationContext().getSharedPreferences("omarchy_iptv", 0).edit().putString("prev", url).apply();
    }

    /**
     * The body of url, from the cache file cacheName while it is younger than maxAgeMs, else
     * downloaded with the user agent and cached. When the download fails an older cache file is
     * used; without one the failure is thrown.
     */
    public static byte[] fetchCached(Context context, String url, String cacheName, long maxAgeMs, String userAgent)
            throws IOException {
        File file = new File(context.getCacheDir(), cacheName);
        if (file.isFile() && System.currentTimeMillis() - file.lastModified() < maxAgeMs) {
            try (InputStream in = new FileInputStream(file)) {
                return readAll(in);
            }
        }
        byte[] body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", userAgent);
            try (InputStream in = connection.getInputStream()) {
                body = readAll(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            if (!file.isFile()) throw e;
            try (InputStream in = new FileInputStream(file)) {
                return readAll(in);
            }
        }
        // Written to a .tmp file first, so a failed write leaves the old cache in place.
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(body);
        }
        if (!tmp.renameTo(file)) tmp.delete();
        return body;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
