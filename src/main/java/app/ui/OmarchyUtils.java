/*
 * Static helpers for the launcher's activities, grouped around shared static state. Color math
 * builds on the theme background: blendColors and overlayColor work on plain RGB, and luminance
 * turns sRGB channels into relative luminance. The remotes catalog is read once from assets by
 * loadRemotes, parsed by parseRemotes through parseHexId, cached in remotes and searched by
 * findRemote. parseVideoFeed turns Atom bytes into sorted FeedVideo items using childText,
 * isVideoId, sanitizeText and parseIsoTimestamp. The fire overlay keeps one WebView in fireView
 * and its sound bridge in nativeAudio; attachFireOverlay and removeFireOverlay must be paired, and
 * removal always releases the sound first.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.dorravio.home.R;
import com.dorravio.home.RadioPlayer;

/**
 * Static helpers shared by the activities: colors, option names, the remotes
 * catalog, the video feed, the fire overlay and the radio menus.
 */
public abstract class OmarchyUtils {

    /** The theme background as an opaque RGB int. */
    public static int accentColor() {
        // Masking drops the alpha byte, so callers such as overlayColor can OR in their own alpha.
        return ThemePalette.current().background & 0x00FFFFFF;
    }

    /** Mixes two RGB colors: {@code t} of {@code a}, the rest of {@code b}. */
    public static int blendColors(float t, int a, int b) {
        // Each channel is mixed separately, e.g. t 0.25 with red 200 in a and 40 in b gives 50 +
        // 30 = 80. The result carries no alpha byte.
        int r = Math.round(((a >> 16) & 0xff) * t + ((b >> 16) & 0xff) * (1f - t));
        int g = Math.round(((a >> 8) & 0xff) * t + ((b >> 8) & 0xff) * (1f - t));
        int bl = Math.round((a & 0xff) * t + (b & 0xff) * (1f - t));
        return (r << 16) | (g << 8) | bl;
    }

    /** Native sound bridge exposed to the overlay page as {@code OmaFireNative}. */
    public static SoundPoolPlayer nativeAudio;

    /** The fire overlay currently shown, if any. */
    public static WebView fireView;

    /** Overlay guard: no overlay is added once this reaches 2. */
    public static int overlayCount;

    /** Corner names; unknown values fall back to bottom-right. */
    public static final String[] cornerPositions =
            {"bottom-right", "bottom-left", "top-right", "top-left"};

    /** Size names; unknown values fall back to medium. */
    public static final String[] sizeNames = {"small", "medium", "large"};

    /** Timeout steps in minutes. */
    public static final int[] timeoutMinutes = {5, 15, 25, 35, 45, 60};

    /** Light mode names, indexed by {@link #parseLightMode}. */
    public static final String[] lightModes = {"off", "light", "medium"};

    /** The accent with an alpha falling as {@code percent} (clamped to 0–60) rises. */
    public static int overlayColor(int percent) {
        // e.g. percent 20 gives alpha round(0.8 × 255) = 204; percent 90 clamps to 60 and gives
        // 102; a negative percent gives 255.
        int clamped = Math.max(0, Math.min(60, percent));
        int alpha = Math.round((1f - clamped / 100f) * 255f);
        return (alpha << 24) | accentColor();
    }

    /** Strips control chars, collapses whitespace and caps the length at 160. */
    public static String sanitizeText(String raw) {
        if (raw == null) return "";
        // Control characters become spaces first, so the whitespace pass then folds them together
        // with their neighbours, e.g. a tab followed by a newline ends up as one space.
        String s = raw.replaceAll("[\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        // Cutting at 159 and adding the ellipsis keeps the result at exactly 160 characters.
        return s.length() > 160 ? s.substring(0, 159) + "…" : s;
    }

    public static String normalizeCorner(String corner) {
        // The match is exact and case-sensitive; null or a differently cased name falls back to
        // the default.
        for (String c : cornerPositions) if (c.equals(corner)) return c;
        return "bottom-right";
    }

    public static String normalizeSize(String size) {
        for (String s : sizeNames) if (s.equals(size)) return s;
        return "medium";
    }

    public static int parseLightMode(String mode) {
        // Unknown or null names map to index 0.
        for (int i = 0; i < lightModes.length; i++) if (lightModes[i].equals(mode)) return i;
        return 0;
    }

    /** First remote whose match list holds the {@code [vendor, product]} pair;
     * null when none does. */
    public static PlaylistBundle findRemote(int vendor, int product, List remotes) {
        // The list is raw: every element is cast to PlaylistBundle and its items to int pairs, as
        // parseRemotes builds them. The first match in list order wins.
        for (Object o : remotes) {
            PlaylistBundle remote = (PlaylistBundle) o;
            for (int[] id : (List<int[]>) remote.items) {
                if (id[0] == vendor && id[1] == product) return remote;
            }
        }
        return null;
    }

    /** "0x046d", "046D" or plain hex digits → the value, or -1 for anything
     * that isn't a valid 1–4 digit id. */
    public static int parseHexId(String value) {
        // Null becomes "", which fails the pattern and gives -1; a bare "0x" also leaves "" and
        // fails.
        String v = value == null ? "" : value.trim();
        if (v.startsWith("0x") || v.startsWith("0X")) v = v.substring(2);
        if (!v.matches("[0-9a-fA-F]{1,4}")) return -1;
        // At most four hex digits, so the value lies between 0 and 65535, e.g. "0x046d" gives
        // 1133.
        return Integer.parseInt(v, 16);
    }

    /** Cached parse of {@code assets/remotes.json}. */
    public static List remotes;

    /** An sRGB channel (0–255) as linear light. */
    public static double linearizeChannel(int value) {
        double c = value / 255.0;
        // The sRGB transfer curve: linear below 0.04045, a 2.4 power above it.
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    public static void releaseNativeAudio() {
        SoundPoolPlayer p = nativeAudio;
        // The field is cleared before releasing, so a second call finds null and does nothing.
        nativeAudio = null;
        if (p != null) {
            // The player is paused and its queued callbacks are dropped before release, so no
            // scheduled sound work reaches the released pool.
            p.paused = true;
            p.handler.removeCallbacksAndMessages(null);
            try {
                // Errors from stopping or releasing are swallowed; the pool reference is cleared
                // either way.
                p.stopLoops();
                p.soundPool.release();
            } catch (Throwable ignore) {
            }
            p.soundPool = null;
        }
    }

    /**
     * Synchronized so that concurrent first calls parse the asset only once. This method never
     * resets the cache, so a failed read stays an empty list for later calls.
     */
    public static synchronized List loadRemotes(Context context) {
        if (remotes == null) {
            try {
                InputStream in = context.getAssets().open("remotes.json");
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    remotes = parseRemotes(new String(out.toByteArray(), StandardCharsets.UTF_8));
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                remotes = java.util.Collections.emptyList(); // missing or unreadable asset
            }
        }
        return remotes;
    }

    /** Parses the remotes catalog. Entries without an id or a name, with a repeated
     * id, or without a valid match or button are skipped; malformed JSON gives an
     * empty list. */
    public static ArrayList parseRemotes(String json) {
        // names holds the accepted ids. An id is added only after its entry passes every check, so
        // a rejected entry does not block a later valid one with the same id.
        ArrayList out = new ArrayList();
        HashSet names = new HashSet();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String id = o.optString("id").trim();
                String name = o.optString("name").trim();
                // optString gives "" for a missing key, so absent and blank values are both
                // rejected here.
                if (id.isEmpty() || name.isEmpty() || names.contains(id)) continue;
                ArrayList items = new ArrayList();
                JSONArray match = o.optJSONArray("match");
                for (int j = 0; match != null && j < match.length(); j++) {
                    JSONObject m = match.optJSONObject(j);
                    // A null match object yields -1 for both ids, so the pair is dropped; one bad
                    // pair drops only itself, not the whole entry.
                    int vendor = m == null ? -1 : parseHexId(m.optString("vendor"));
                    int product = m == null ? -1 : parseHexId(m.optString("product"));
                    if (vendor >= 0 && product >= 0) items.add(new int[]{vendor, product});
                }
                ArrayList buttons = new ArrayList();
                JSONArray bs = o.optJSONArray("buttons");
                for (int j = 0; bs != null && j < bs.length(); j++) {
                    JSONObject b = bs.optJSONObject(j);
                    if (b == null) continue;
                    String key = b.optString("key").trim();
                    String label = b.optString("name").trim();
                    // Keys must be uppercase letters, digits or underscores, e.g. "VOL_UP" passes
                    // and "vol_up" is skipped.
                    if (!key.matches("[A-Z0-9_]+") || label.isEmpty()) continue;
                    buttons.add(new RemoteButton(key, label, b.optString("default").trim()));
                }
                // An entry needs at least one valid pair and one valid button to be kept.
                if (items.isEmpty() || buttons.isEmpty()) continue;
                names.add(id);
                String notes = o.optString("notes");
                // The bundle stores the display name, not the id, together with read-only lists.
                out.add(new PlaylistBundle(name, java.util.Collections.unmodifiableList(items),
                        java.util.Collections.unmodifiableList(buttons)));
            }
        } catch (Exception ignored) {
            // Any exception discards everything parsed so far, so the result is all or nothing.
            out.clear();
        }
        return out;
    }

    /** Relative luminance of an RGB color. */
    public static double luminance(int color) {
        // The weights sum to 1, so black gives 0 and white gives 1.
        double l = linearizeChannel((color >> 16) & 0xff) * 0.2126;
        l += linearizeChannel((color >> 8) & 0xff) * 0.7152;
        l += linearizeChannel(color & 0xff) * 0.0722;
        return l;
    }

    /** Parses the Atom feed into at most 30 videos; empty on any parse failure. */
    public static ArrayList parseVideoFeed(byte[] data) {
        ArrayList out = new ArrayList();
        if (data == null || data.length == 0) return out;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets the "*" lookups below match a local name whatever its
            // prefix.
            f.setNamespaceAware(true);
            f.setExpandEntityReferences(false);
            // Each feature is set in its own try, so a parser that lacks one still parses; doctype
            // declarations are refused and external entities are turned off.
            try {
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
            }
            try {
                f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            } catch (Exception ignored) {
            }
            try {
                f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
            NodeList entries = doc.getElementsByTagNameNS("*", "entry");
            HashSet seen = new HashSet();
            // The cap counts accepted videos only; skipped entries do not use it up.
            for (int i = 0; i < entries.getLength() && out.size() < 30; i++) {
                Element entry = (Element) entries.item(i);
                String id = childText(entry, "videoId");
                // seen.add returns false for an id already taken, which skips the repeat.
                if (!isVideoId(id) || !seen.add(id)) continue; // dedupe, sane ids only
                String title = sanitizeText(childText(entry, "title"));
                if (title.isEmpty()) continue;
                // The default thumbnail is built from the id and is replaced only by a first
                // thumbnail URL that passes the host check below.
                String thumb = "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
                NodeList mts = entry.getElementsByTagNameNS("*", "thumbnail");
                if (mts.getLength() > 0) {
                    String url = ((Element) mts.item(0)).getAttribute("url");
                    if (url.startsWith("https://i") && url.contains(".ytimg.com/")) thumb = url;
                }
                // A missing or unparsable published time gives 0.
                out.add(new FeedVideo(id, title, videoUrl(id), thumb,
                        parseIsoTimestamp(childText(entry, "published"))));
            }
        } catch (Exception ignored) {
            out.clear();
        }
        // Sorting comes after the 30-item cap, so the cap keeps the first 30 in feed order, not in
        // sorted order.
        Collections.sort(out, new KeyComparator(1));
        return out;
    }

    /** Reads a whole file; the initial buffer is sized from its length, capped at 16 MB. */
    public static byte[] readFileBytes(File f) throws IOException {
        // The start size is the file length bounded to 32 bytes–16 MB, e.g. a 100-byte file starts
        // at 100, an empty one at 32, and a 20 MB file starts at 16 MB and grows. The cap keeps
        // the int cast in range.
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(32, Math.min(f.length(), 16777216)));
        byte[] buf = new byte[8192];
        InputStream in = new FileInputStream(f);
        try {
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /** Removes and destroys the fire overlay, releasing its native sound first. */
    public static void removeFireOverlay() {
        // Sound is released even when no overlay view exists.
        releaseNativeAudio();
        WebView view = fireView;
        fireView = null;
        if (view == null) return;
        // The view is detached from its parent before it is destroyed; errors from destroy are
        // ignored.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        try {
            view.destroy();
        } catch (Throwable ignored) {
        }
    }

    /** Puts the fire overlay right above {@code anchor} for the campfire and embers
     * scenes; any other theme removes it. */
    public static void attachFireOverlay(Activity activity, View anchor) {
        TvSettings settings = TvSettings.loadCached(activity);
        String theme = settings.wallpaper;
        String campfire = "campfire";
        String scene;
        // Resolves the scene: "omafire:campfire" and "omafire:embers" map directly; otherwise the
        // "omarchy" wallpaper whose theme spec is named "campfire" gives campfire; anything else
        // gives null, which removes the overlay.
        if ("omafire:campfire".equals(theme)) {
            scene = "campfire";
        } else if ("omafire:embers".equals(theme)) {
            scene = "embers";
        } else {
            scene = null;
        }
        if (scene == null) {
            ThemePalette palette;
            if (!"omarchy".equals(settings.wallpaper) || (palette = settings.themeSpec) == null || !"campfire".equals(palette.name)) {
                campfire = null;
            }
            scene = campfire;
        }
        if (scene != null && anchor != null && anchor.getParent() instanceof ViewGroup) {
            // An overlay already present is left as it is and returns early, so at most one is
            // attached at a time.
            if (fireView != null) return;
            if (overlayCount >= 2) return;
            ViewGroup parent = (ViewGroup) anchor.getParent();
            WebView view;
            try {
                // If the WebView cannot be constructed, the overlay is skipped without error.
                view = new WebView(activity);
            } catch (Throwable e) {
                return;
            }
            view.setBackgroundColor(-16777216);
            view.setFocusable(false);
            view.setClickable(false);
            view.setImportantForAccessibility(2);
            WebSettings webSettings = view.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(false);
            webSettings.setAllowContentAccess(false);
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            boolean sound = TvSettings.loadCached(activity).omafireSound;
            if (sound) {
                try {
                    // nativeAudio is assigned inside the call, so the catch resets it when
                    // registering the bridge fails; the page is still asked for sound.
                    view.addJavascriptInterface(nativeAudio = new SoundPoolPlayer(activity.getApplicationContext()), "OmaFireNative");
                } catch (Throwable e) {
                    nativeAudio = null;
                    Log.w("DorraVio", "omafire: suono nativo non disponibile, resta WebAudio: " + e);
                }
            }
            AssetManager assets = activity.getAssets();
            view.setWebViewClient(new AppWebViewClient(0, assets));
            // Inserted right after the anchor so it draws above it, with a copy of the anchor's
            // layout params.
            parent.addView(view, parent.indexOfChild(anchor) + 1, new ViewGroup.LayoutParams(anchor.getLayoutParams()));
            // The fragment carries the scene and an optional sound flag, e.g. embers with sound
            // gives "#embers&sound".
            view.loadUrl("https://appassets.androidplatform.net/assets/omafire/index.html#" + scene + (sound ? "&sound" : ""));
            // fireView is set only after the view has been added and loading has begun.
            fireView = view;
            return;
        }
        removeFireOverlay();
    }

    public static void showPlaybackMenu(final Activity a) {
        final RadioPlayer player = RadioPlayer.getInstance(a);
        final PlaybackItem item = player.getCurrentStation();
        String header;
        if (item == null) {
            header = "♪ Radio";
        } else {
            header = (player.isPlaying() ? "♫ " : "‖ ") + item.title;
            // With a station id the suffix is the station name; otherwise it is the item artist.
            // It is empty when that text is empty.
            String cat = player.stationId != null ? (player.getStationName().isEmpty() ? "" : " — " + player.getStationName())
                    : (item.artist.isEmpty() ? "" : " — " + item.artist);
            header += cat;
        }
        // The remaining minutes are appended only when a sleep timer is running.
        final int remaining = player.getSleepTimerRemainingMinutes();
        // The dialog listener receives the tapped index, so this order is the order it must
        // handle; reordering options shifts which action each one runs.
        final String[] options = {
            player.isPlaying() ? "‖  pause" : "▶  play",
            "⏭  next",
            "⏮  previous",
            "🔉  −10  (" + Math.round(player.volume * 100) + "%)",
            "🔊  +10",
            "⏾  " + a.getString(R.string.sleep_timer_title) + (remaining > 0 ? " · " + a.getString(R.string.sleep_timer_remaining, remaining) : ""),
            "☰  " + a.getString(R.string.menu_stations),
            "♫  " + a.getString(R.string.menu_radio)
        };
        new AlertDialog.Builder(a)
                .setTitle(header)
                .setItems(options, new DialogClickListener3(item, player, a, 3))
                .show();
    }

    /** Lists the configured radio stations, marking the current one and the starred ones. */
    public static void showRadioPicker(final Activity a) {
        JSONObject config = TvSettings.readConfigJson(a);
        JSONObject radio = config.optJSONObject("radio");
        final ArrayList stations = RadioStationParser.parseStations(radio);
        final RadioPlayer player = RadioPlayer.getInstance(a);
        // With no station id, the station whose id is "omarchy" is marked as current.
        final String current = player.stationId != null ? player.stationId : "omarchy";
        String[] labels = new String[stations.size()];
        for (int i = 0; i < labels.length; i++) {
            // The current station gets a dot and is not starred even if it is a favourite; other
            // entries get a star or three spaces, which keep names aligned.
            String st = ((RadioStation) stations.get(i)).id.equals(current) ? "● "
                    : (((RadioStation) stations.get(i)).fav ? "★ " : "   ");
            labels[i] = st + ((RadioStation) stations.get(i)).name;
        }
        new AlertDialog.Builder(a)
                .setTitle(R.string.menu_stations)
                .setItems(labels, new ClickDialogListener(player, stations, radio, a))
                .show();
    }

    /** Text of the first direct child with that local name, else of the first
     * descendant; "" when there is none. */
    public static String childText(Element element, String tag) {
        // A direct child is preferred so that a deeper element with the same local name does not
        // win; only if no direct child exists is the first descendant used.
        NodeList nodes = element.getElementsByTagNameNS("*", tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getParentNode() == element) {
                return node.getTextContent() != null ? node.getTextContent().trim() : "";
            }
        }
        return nodes.getLength() > 0 && nodes.item(0).getTextContent() != null
                ? nodes.item(0).getTextContent().trim() : "";
    }

    /** ISO-8601 time in epoch millis; 0 when missing or unparsable. */
    public static long parseIsoTimestamp(String value) {
        if (value != null && !value.isEmpty()) {
            // Offsets are rewritten to suit the Z pattern: "+01:00" becomes "+0100" and "Z"
            // becomes "+0000".
            String normalized = value.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2").replace("Z", "+0000");
            // Times without fractional seconds are tried first, then times with milliseconds.
            String[] patterns = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ"};
            for (String pattern : patterns) {
                try {
                    // A new formatter is built for each attempt, since SimpleDateFormat is not
                    // safe to share between threads.
                    DateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return format.parse(normalized).getTime();
                } catch (ParseException ignored) {
                }
            }
        }
        return 0L;
    }

    /** The skills README, tagged with the installed version when there is one. */
    public static String skillsReadmeUrl(Context context) {
        String version = "";
        String name = "";
        try {
            // A lookup failure leaves name as "", and a null versionName is skipped below; both
            // give the untagged address.
            name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        if (name != null) {
            // Only letters, digits, dots and hyphens are kept, e.g. "2.1-rc 1" becomes "2.1-rc1".
            version = name.replaceAll("[^0-9A-Za-z.\\-]", "");
        }
        // A non-empty version is appended as a "v" query parameter.
        return version.isEmpty() ? "https://github.com/example-user/dorravio/blob/main/skills/README.md"
                : "https://github.com/example-user/dorravio/blob/main/skills/README.md?v=".concat(version);
    }

    public static boolean isVideoId(String id) {
        // Exactly 11 characters drawn from letters, digits, underscore and hyphen.
        return id != null && id.matches("[A-Za-z0-9_-]{11}");
    }

    public static String videoUrl(String id) {
        return app.config.Utils.concat("https://www.youtube.com/watch?v=", id);
    }
}
