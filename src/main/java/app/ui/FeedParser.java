/*
 * Turns remote music and podcast data into PlaybackItem lists with regular expressions and
 * org.json rather than a full XML parser, and adds the HTTP, file and text helpers those parsers
 * use. parsePlaylistTracks reads a JSON "tracks" array, building HTTPS playback and lyrics URLs
 * and a unique slug per title. parseEpisodes scans RSS item blocks, pulls fields out with
 * extractTag and cleans them with stripHtml, which in turn relies on decodeEntities. fetchText and
 * readTextFile cap input at 4 MiB and return null on failure, so callers must handle null.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FeedParser {

    public static final Pattern ITEM_PATTERN = Pattern.compile("<item\\b[^>]*>(.*?)</item>", Pattern.DOTALL);
    /**
     * Matches bracketed timestamps like "[1:23.45]" or "[01:23:450]": group 1 is minutes, group 2
     * seconds, and optional group 3 a one-to-three-digit fraction after a dot or colon.
     */
    public static final Pattern TIMESTAMP_PATTERN = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]");
    public static final Pattern ENCLOSURE_PATTERN = Pattern.compile("<enclosure\\b([^>]*)/?>", Pattern.DOTALL);
    /** Returns the body of the first {@code <tag>...</tag>} element, or {@code ""} if there is none. */
    public static String extractTag(String xml, String tag) {
        // The pattern is built on each call with the tag name quoted. The \b keeps "title" from
        // matching "<titles>", the lazy group stops at the first closing tag, and DOTALL lets
        // bodies span lines.
        Matcher tagMatcher = Pattern.compile("<" + Pattern.quote(tag) + "\\b[^>]*>(.*?)</" + Pattern.quote(tag) + ">", Pattern.DOTALL).matcher(xml);
        return tagMatcher.find() ? tagMatcher.group(1) : "";
    }
    /** Returns the quoted value of an attribute inside a tag's attribute text, or {@code ""}. */
    public static String extractAttribute(String tagBody, String attribute) {
        Matcher m = Pattern.compile("\\b" + Pattern.quote(attribute) + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(tagBody == null ? "" : tagBody);
        // Group 2 holds a double-quoted value and group 3 a single-quoted one, and whichever
        // matched is returned, so url='a' and url="a" both give a; unquoted values never match.
        return m.find() ? m.group(m.group(2) != null ? 2 : 3) : "";
    }
    /** The attribute text of the first {@code itunes:image} tag, or {@code ""}. */
    public static String extractItunesImage(String xml) {
        Matcher imageOpen = Pattern.compile("<" + Pattern.quote("itunes:image") + "\\b([^>]*)>", Pattern.DOTALL).matcher(xml);
        return imageOpen.find() && imageOpen.group(1) != null ? imageOpen.group(1) : "";
    }
    /** Parses a duration of seconds, mm:ss or hh:mm:ss into milliseconds; 0 if it can't be parsed. */
    private static long parseDuration(String rawDuration) {
        try {
            long seconds = 0;
            // Each colon-separated part multiplies the running total by 60, so "1:02:03" gives
            // (1·60+2)·60+3 = 3723 s, returned as 3,723,000 ms. A fraction such as ".5" is dropped
            // first, and an empty or non-numeric part throws and yields 0.
            for (String part : rawDuration.trim().split(":")) seconds = seconds * 60 + Long.parseLong(part.trim().replaceAll("\\..*", ""));
            return seconds * 1000;
        } catch (Exception _ex) {
            return 0L;
        }
    }
    public static ArrayList<PlaybackItem> parsePlaylistTracks(String json) {
        ArrayList<PlaybackItem> tracks = new ArrayList<>();
        HashSet<String> usedSlugs = new HashSet<>();
        try {
            JSONObject data   = new JSONObject(json);
            JSONArray  tracksJson = data.optJSONArray("tracks");
            for (int i = 0; tracksJson != null && i < tracksJson.length() && tracks.size() < 5000; i++) {
                JSONObject      entry = tracksJson.optJSONObject(i);
                if (entry == null) continue;
                String title = entry.optString("title", "").trim();
                String file      = entry.optString("file", "").trim();
                String playbackUrl   = entry.optString("url", "").trim();
                if (title.isEmpty()) continue;
                // The slug is taken, and recorded in usedSlugs, before the URL checks below, so an
                // entry skipped later still reserves its slug.
                String stationUrl = "https://music.example/playlist/" + FeedParser.uniqueSlug(title, entry.optString("artist", ""), usedSlugs);
                if (playbackUrl.isEmpty()) {
                    // Without an explicit url the file must be a bare name: any slash or ".."
                    // drops the entry, and the name is percent-encoded into the tracks path.
                    if (file.isEmpty() || file.contains("/") || file.contains("..")) continue;
                    playbackUrl = "https://music.example/tracks/" + urlEncode(file);
                }
                if (!playbackUrl.startsWith("https://")) continue;
                String lyricsUrl = "";
                Object rawLyrics = entry.opt("lyrics");
                // Lyrics resolve in order: a JSON false disables them, a non-empty string with no
                // slash names the lyrics file, and otherwise the file name with its last extension
                // swapped for .lrc is used, so "song.mp3" gives "song.lrc"; with none of these the
                // URL stays empty.
                if (Boolean.FALSE.equals(rawLyrics)) {
                    lyricsUrl = "";
                } else if (rawLyrics instanceof String && !((String) rawLyrics).isEmpty() && !((String) rawLyrics).contains("/")) {
                    lyricsUrl = "https://music.example/tracks/lyrics/" + FeedParser.urlEncode((String) rawLyrics);
                } else if (!file.isEmpty()) {
                    lyricsUrl = "https://music.example/tracks/lyrics/" + urlEncode(file.replaceAll("\\.[^.]+$", "") + ".lrc");
                }
                tracks.add(new PlaybackItem(
                        "song", title,
                        entry.optString("artist", "").trim(),
                        playbackUrl,
                        entry.optString("album", "").trim(),
                        entry.optBoolean("explicit", false),
                        lyricsUrl, 0L, "", "", stationUrl));
            }
        } catch (Exception _ex) { /* malformed JSON: keep what was parsed so far */ }
        return tracks;
    }
    public static ArrayList<PlaybackItem> parseEpisodes(String xml) {
        ArrayList<PlaybackItem> episodes = new ArrayList<>();
        int firstItem = xml.indexOf("<item");
        String channelPart = firstItem > 0 ? xml.substring(0, firstItem) : xml;
    String channelImage = FeedParser.extractAttribute(FeedParser.extractItunesImage(channelPart), "href");
        Matcher itemMatcher = ITEM_PATTERN.matcher(xml);
        // At most 500 episodes are collected; items with no enclosure, no HTTPS media URL or no
        // title are skipped and do not count toward that limit.
        while (itemMatcher.find() && episodes.size() < 500) {
            String itemXml = itemMatcher.group(1);
            Matcher enclosureMatcher = FeedParser.ENCLOSURE_PATTERN.matcher(itemXml);
            if (!enclosureMatcher.find()) continue;
            // Enclosure URLs often carry &amp;, so entities are decoded before the https check.
            String mediaUrl = FeedParser.decodeEntities(FeedParser.extractAttribute(enclosureMatcher.group(1), "url"));
            if (!mediaUrl.startsWith("https://")) continue;
            String  name = FeedParser.stripHtml(FeedParser.extractTag(itemXml, "title"));
            if (name.isEmpty()) name = FeedParser.stripHtml(FeedParser.extractTag(itemXml, "itunes:title"));
            if (name.isEmpty()) continue;
            String author = FeedParser.stripHtml(FeedParser.extractTag(itemXml, "dc:creator"));
            if (author.isEmpty()) author = FeedParser.stripHtml(FeedParser.extractTag(itemXml, "itunes:author"));
            String blurb   = FeedParser.stripHtml(FeedParser.extractTag(itemXml, "itunes:summary"));
            if (blurb.isEmpty()) blurb = FeedParser.stripHtml(FeedParser.extractTag(itemXml, "description"));
            String episodeUrl = FeedParser.stripHtml(FeedParser.extractTag(itemXml, "link"));
            // explicit is true only for "yes" or "true" in any letter case; any other value, or a
            // missing tag, counts as not explicit.
            boolean explicit = "yes".equalsIgnoreCase(FeedParser.stripHtml(FeedParser.extractTag(itemXml, "itunes:explicit")))
                    || "true".equalsIgnoreCase(FeedParser.stripHtml(FeedParser.extractTag(itemXml, "itunes:explicit")));
            String show = author.isEmpty() ? "Omarchy Stories" : "Omarchy Stories · " + author;
            long duration = FeedParser.parseDuration(FeedParser.stripHtml(FeedParser.extractTag(itemXml, "itunes:duration")));
            String release  = FeedParser.stripHtml(FeedParser.extractTag(itemXml, "pubDate"));
            if (blurb.length() > 1200) blurb = blurb.substring(0, 1200) + "…";
            episodes.add(new PlaybackItem(
                    "episode", name, show, mediaUrl, "", explicit, "",
                    duration, release, blurb, episodeUrl));
        }
        return episodes;
    }
    /** Decodes numeric character references (unparseable ones become '?') and the common named entities. */
    public static String decodeEntities(String value) {
        if (value == null) return "";
        // "&#65;" and "&#x41;" both give "A". Only a lowercase x is accepted. A decimal reference
        // containing hex letters fails to parse and becomes '?'.
        Matcher numeric = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(value);
        StringBuffer decoded = new StringBuffer();
        while (numeric.find()) {
            // '?' is kept when the digits overflow an int or the value lies past the last Unicode
            // code point, as "&#x110000;" does; toChars gives a surrogate pair for code points
            // above U+FFFF.
            int codePoint = '?';
            try {
                codePoint = Integer.parseInt(numeric.group(2), numeric.group(1).isEmpty() ? 10 : 16);
                if (!Character.isValidCodePoint(codePoint)) codePoint = '?';
            } catch (Exception _ex) { /* keep '?' */ }
            // quoteReplacement is needed because a decoded "$" or "\" would otherwise be read by
            // appendReplacement as a group reference or an escape.
            numeric.appendReplacement(decoded, Matcher.quoteReplacement(new String(Character.toChars(codePoint))));
        }
        numeric.appendTail(decoded);
        // &amp; is replaced last so "&amp;lt;" ends as "&lt;" rather than "<".
        return decoded.toString().replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&nbsp;", " ")
                .replace("&amp;", "&");
    }
    public static String fetchText(String urlText) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlText).openConnection();
            // Connecting may take up to 8 s and each read may wait up to 12 s; any status other
            // than 200 returns null.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("User-Agent", "DorraVio-Radiomarchy");
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != 200) return null;
            try (InputStream inputStream = connection.getInputStream()) {
                ByteArrayOutputStream buffer      = new ByteArrayOutputStream();
                byte[] chunk = new byte[16384];
                int total = 0;
                int read;
                while ((read = inputStream.read(chunk)) > 0) {
                    total += read;
                    if (total > 4194304) return null; // over 4 MiB: give up to bound memory.
                    buffer.write(chunk, 0, read);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception _ex) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
    public static String readTextFile(File target) {
        if (!target.isFile() || target.length() > 4194304) return null;
        try (InputStream reader = new FileInputStream(target)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int read;
            while ((read = reader.read(chunk)) > 0) buffer.write(chunk, 0, read);
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception _ex) {
            return null;
        }
    }
    /** Writes {@code data} to a temp file and renames it over {@code target}; failures are ignored. */
    public static void writeTextFile(File target, String data) {
    if (data == null) return;
        // Writing to a sibling ".tmp" first means a failed write leaves target as it was; the
        // result of renameTo is not checked.
        File temp = new File(target.getPath() + ".tmp");
    try (FileOutputStream writer = new FileOutputStream(temp)) {
            writer.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception _ex) {
            return; // best-effort.
        }
    temp.renameTo(target);
    }
    public static String urlEncode(String value) {
        // URLEncoder does form encoding and turns spaces into "+", which is swapped for %20 so the
        // result fits a URL path: "my song.mp3" becomes "my%20song.mp3". A literal "+" is already
        // "%2B" by then and is left alone.
        try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); } catch (Exception _ex) { return value; }
    }
    public static String stripHtml(String value) {
    if (value == null) return "";
        String text = value;
        // CDATA text is literal, so it skips the first decode. Escaped markup elsewhere
        // ("&lt;p&gt;") is decoded first so the tag stripping below removes it.
        boolean wasCdata = value.contains("<![CDATA[");
        text = text.replaceAll("(?s)<!\\[CDATA\\[(.*?)]]>", "$1");
        if (!wasCdata) text = decodeEntities(text);
        // <br> and </p> become line breaks before all other tags are removed, so paragraph breaks
        // survive. The second decode then turns the remaining entities, including any from CDATA,
        // into text.
        text = text.replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("(?s)<[^>]+>", "");
        text = decodeEntities(text);
        // Runs of spaces, tabs and other non-newline whitespace shrink to one space, and a newline
        // with the spaces and blank lines around it collapses to one newline, so "a \n\n b"
        // becomes "a\nb".
        return text.replaceAll("[ \\t\\x0B\\f\\r]+", " ").replaceAll(" *\\n[ \\n]*", "\n").trim();
    }
    public static String slugify(String value) {
        String text = value == null ? "" : value;
        // NFD splits accented letters into a base letter plus a combining mark, and the mark range
        // is then removed, so "Café Déjà" gives "cafe-deja". Apostrophes are dropped, so "Don't"
        // gives "dont", and each other run of non-alphanumerics becomes one hyphen.
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFD);
        normalized = normalized.replaceAll("[\u0300-\u036f]", "");
        normalized = normalized.toLowerCase(Locale.ROOT);
        normalized = normalized.replaceAll("['’]", "");
        normalized = normalized.replaceAll("[^a-z0-9]+", "-");
        return normalized.replaceAll("^-+|-+$", "");
    }
    /** A slug for {@code title} not yet in {@code used}: on collision the artist is appended, then numbered suffixes are tried. */
    public static String uniqueSlug(String title, String artist, HashSet<String> used) {
        // Text with no ASCII letters or digits slugifies to empty and falls back to "track".
        String slug = slugify(title);
        if (slug.isEmpty()) slug = "track";
        String unique = used.contains(slug) ? slug + "-" + slugify(artist) : slug;
        // Numbering restarts from the bare slug: if "intro" and "intro-band" are both taken, the
        // result is "intro-2", then "intro-3". The chosen slug is added to used, so the set grows
        // with each call.
        int counter = 2;
        while (used.contains(unique)) unique = slug + "-" + counter++;
        used.add(unique);
        return unique;
    }
}
