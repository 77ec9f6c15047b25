/*
 * Validates JSON bodies for cast and playback-control requests and prunes the directory of cached
 * cast files. fromJson checks fields in a fixed order, throwing a CastException with a code and
 * HTTP status at the first bad one. It then picks a player for the kind and clears whichever of
 * url and file that kind does not use. parseControl handles the simpler control body, and
 * pruneCache trims the cache first by file age, then by count and total size.
 */
package app.web;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import app.ui.KeyComparator;
import org.json.JSONObject;

/** A validated cast request. */

public final class CastRequest {

    // Validation limits.

    static final int MAX_ID = 64;

    /**
     * Titles longer than this are clipped rather than rejected.
     */
    static final int MAX_TITLE = 200;

    /**
     * Limit in UTF-8 bytes, not characters, for the text kind.
     */
    static final int MAX_TEXT = 32768;

    /**
     * fromJson also requires the kind to be in the caller's wanted list, so this is an upper bound
     * on what is accepted.
     */
    public static final List KINDS = Arrays.asList("url", "youtube",
            "video", "audio", "image", "text");

    public static final HashSet ACTIONS = new HashSet<>(
            Arrays.asList("play", "pause", "stop", "seek"));

    /**
     * A YouTube id is exactly 11 characters, and a file reference is exactly 64 lowercase hex
     * digits, so it can never hold a path separator.
     */
    public static final Pattern videoIdPattern = Pattern.compile("^[A-Za-z0-9_-]{11}$"),
            sha256Pattern = Pattern.compile("^[0-9a-f]{64}$"),
            mimePattern = Pattern.compile("^[a-z0-9][a-z0-9.+-]{0,63}/" + "[a-z0-9][a-z0-9.+-]{0,63}$");

    /**
     * Returns {action, id, position}, with position left as "" unless the action is seek.
     */
    public static String[] parseControl(JSONObject body) throws CastException {
        String action = body.optString("action", "");
        if (!ACTIONS.contains(action))
            throw new CastException("bad_action", 400, "play, pause, stop or seek");
        // A missing or JSON-null id becomes "", which passes the length check.
        String id = body.has("id") && !body.isNull("id")
                ? body.optString("id", "")
                : "";
        if (id.length() > MAX_ID)
            throw new CastException("bad_cast", 400, "id");
        String position = "";
        if ("seek".equals(action)) {
            // Positions are limited to 0..10^7 seconds.
            double p = body.optDouble("position", Double.NaN);
            if (Double.isNaN(p) || Double.isInfinite(p) || p < 0 || p > 10_000_000)
                throw new CastException("bad_cast", 400, "position");
            // Rendered by String.valueOf, so 30 becomes "30.0" and 12.5 stays "12.5".
            position = String.valueOf(p);
        }
        return new String[] { action, id, position };
    }

    public static boolean isHttpUrl(String u) {
        // Rejects null, empty and URLs longer than 4096 characters before any parsing.
        if (u == null || u.isEmpty() || u.length() > 4096) return false;
        // No control or whitespace characters.
        for (int i = 0; i < u.length(); i++) {
            char c = u.charAt(i);
            if (c <= 0x20 || c == 0x7f) return false;
        }
        String l = u.toLowerCase(Locale.ROOT);
        if (!l.startsWith("http://") && !l.startsWith("https://")) return false;
        try {
            URI uri = new URI(u);
            String s = uri.getScheme();
            return s != null && (s.equalsIgnoreCase("http") || s.equalsIgnoreCase("https"))
                    && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    public static CastRequest fromJson(JSONObject b, ArrayList wanted, File cacheDir)
            throws CastException {
        CastRequest c = new CastRequest();
        // A non-string id, such as a number, is treated as empty and rejected.
        c.id = (b.opt("id") instanceof String s) ? s : "";
        if (c.id.isEmpty() || c.id.length() > MAX_ID
                || !TextUtil.clip(MAX_ID, c.id).equals(c.id))
            throw new CastException("bad_cast", 400, "id");
        c.kind = (b.opt("kind") instanceof String s) ? s : "";
        // Unknown or unwanted kinds get 415 rather than 400, with the reported kind clipped to 16
        // characters.
        if (!KINDS.contains(c.kind) || !wanted.contains(c.kind))
            throw new CastException("unsupported_kind", 415,
                    String.valueOf(TextUtil.clip(16, c.kind)));
        c.player = c.kind.equals("youtube") ? "youtube"
                : c.kind.equals("video") || c.kind.equals("audio") ? "player"
                : c.kind.equals("image") ? "viewer"
                : c.kind.equals("text") ? "text"
                : "browser";

        // An optional url must be an http(s) string.
        if (b.has("url") && !b.isNull("url")) {
            Object u = b.opt("url");
            // The assignment inside the condition stores the url before it is checked; an invalid
            // value throws at once.
            if (!(u instanceof String) || !isHttpUrl(c.url = (String) u))
                throw new CastException("bad_cast", 400, "url must be http(s)");
        }
        if (b.has("file") && !b.isNull("file")) {
            String hex = b.optString("file", "");
            if (!sha256Pattern.matcher(hex).matches())
                throw new CastException("bad_cast", 400, "file");
            // The hex name resolves directly inside cacheDir, and the file must already exist
            // there.
            c.file = new File(cacheDir, hex);
            if (!c.file.isFile())
                throw new CastException("no_such_file", 404,
                        "PUT /v1/cast/file first");
        }
        if (b.has("mime") && !b.isNull("mime")) {
            String m = b.optString("mime", "").toLowerCase(Locale.ROOT);
            int p = m.indexOf(';');
            if (p >= 0)
                m = m.substring(0, p).trim(); // drop parameters such as charset

            if (!mimePattern.matcher(m).matches())
                throw new CastException("bad_cast", 400, "mime");
            c.mimeType = m;
        }

        // Title and "from" are clipped, never rejected; a missing value becomes "".
        c.title = TextUtil.clip(MAX_TITLE, b.optString("title", ""));
        c.source = TextUtil.clip(40, b.optString("from", ""));

        if (b.has("position") && !b.isNull("position")) {
            double p = b.optDouble("position", Double.NaN);
            // Same 0 to 10,000,000 second range as parseControl.
            if (Double.isNaN(p) || Double.isInfinite(p) || p < 0 || p > 10_000_000)
                throw new CastException("bad_cast", 400, "position");
            c.position = p;
        }
        c.live = b.optBoolean("live", false);
        if (b.has("subtitle") && !b.isNull("subtitle")) {
            Object subtitle = b.opt("subtitle");
            // Subtitles are only accepted as http(s) URLs.
            if (!(subtitle instanceof String) || !isHttpUrl(c.subtitle = (String) subtitle))
                throw new CastException("bad_cast", 400, "subtitle must be http(s)");
        }

        // Kind-specific rules run last, so the url and file set above can be cleared here.
        switch (c.kind) {
            case "youtube" -> {
                c.videoId = b.optString("videoId", "");
                if (!videoIdPattern.matcher(c.videoId).matches())
                    throw new CastException("bad_cast", 400, "videoId");
                // YouTube casts play by videoId alone, so any url or file given is dropped.
                c.url = null;
                c.file = null;
            }
            case "url" -> {
                if (c.url == null)
                    throw new CastException("bad_cast", 400, "url");
                c.file = null;
            }
            case "text" -> {
                Object t = b.opt("text");
                // For example, 10,000 three-byte characters (30,000 bytes) pass, but 11,000
                // (33,000 bytes) are rejected.
                if (!(t instanceof String) || ((String) t).isEmpty()
                        || ((String) t).getBytes(StandardCharsets.UTF_8).length
                        > MAX_TEXT)
                    throw new CastException("bad_cast", 400, "text");
                c.text = (String) t;
                c.url = null;
                c.file = null;
            }
            default -> { // video | audio | image: url XOR file
                if (c.url == null && c.file == null)
                    throw new CastException("bad_cast", 400, "url or file");
                // When both are given, the file wins and the url is cleared.
                if (c.file != null)
                    c.url = null;
            }
        }
        return c;
    }

    public String id, kind, player,
            mimeType, title, source, subtitle, url, videoId, text;

    public File file;

    public double position;

    public boolean live;

    // Age limits for cached files and dot-prefixed temp files.
    static final long maxAge = 86400000L, tmpMaxAge = 3600000L;

    /**
     * Pass 1 deletes files that are too old and totals the surviving non-dot files. Pass 2 then
     * deletes in the KeyComparator(11) order until count and bytes fit the caps.
     */
    public static void pruneCache(File dir, long now, String keepName, int maxFiles, long maxBytes) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is missing or unreadable, and then nothing is pruned.
        if (files == null) return;
        Arrays.sort(files, new KeyComparator(11));
        long total = 0;
        int count = 0;
        for (File f : files) { // pass 1: age + temp-file hygiene
            boolean tmp = f.getName().startsWith(".");
            if ((tmp && now - f.lastModified() > tmpMaxAge)
                    || (!tmp && now - f.lastModified() > maxAge
                    && !f.getName().equals(keepName))) // the active file is never evicted by age

                f.delete();
            else if (!tmp) {
                total += f.length();
                // Surviving dot files are left out of the totals, so the caps apply only to cached
                // files, including keepName.
                count++;
            }
        }
        for (File f : files) { // pass 2: size/count caps
            if (count <= maxFiles && total <= maxBytes) break;
            // exists() skips files already deleted in pass 1. Dot files and keepName are never
            // removed by the caps, so the loop can end still over a cap.
            if (f.exists() && !f.getName().startsWith(".")
                    && !f.getName().equals(keepName)) {
                total -= f.length();
                count--;
                f.delete();
            }
        }
    }

    @Override
    public final String toString() {
        // For example, "cast a1 video file live", or "cast a1 youtube" when neither file nor url
        // is set.
        return "cast " + id + " " + kind
                + (file != null ? " file" : url != null ? " url" : "")
                + (live ? " live" : "");
    }

}
