package app.web;

import app.config.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the teletext pages: page numbers, page lookup, the generated
 * index page and paging between stored pages.
 */
public abstract class Teletext {

    /** The color names a page line may use. */
    public static final List COLORS = Arrays.asList(
            "white", "red", "green", "yellow", "blue", "magenta", "cyan");

    /** A text line of a page with its color. */
    public static JSONObject textLine(String text, String color) throws JSONException {
        return Utils.pairJson("text", text, "color", color);
    }

    /** The summaries of the stored pages for the index overlay, sorted by page number. */
    public static JSONArray pageSummaries(JSONObject doc) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject pages = doc.optJSONObject("teletext");
        for (int n : pageNumbers(doc)) {
            JSONObject page = pages.getJSONObject(String.valueOf(n));
            out.put(new JSONObject()
                    .put("page", n)
                    .put("title", page.optString("title"))
                    .put("by", page.optString("by"))
                    .put("at", page.optLong("at")));
        }
        return out;
    }

    /** The page number, or DebateException when outside 101-899. */
    public static int checkPage(Integer page) throws DebateException {
        int n;
        try {
            n = Integer.parseInt(String.valueOf(page).trim());
        } catch (NumberFormatException e) {
            n = -1;
        }
        if (n < 101 || n > 899) {
            throw new DebateException("bad_page", 400,
                    "page: 101 to 899 (100 is the index)");
        }
        return n;
    }

    /** Page numbers as numbers, sorted ascending. */
    public static ArrayList<Integer> pageNumbers(JSONObject doc) {
        ArrayList<Integer> out = new ArrayList<>();
        JSONObject pages = doc.optJSONObject("teletext");
        if (pages == null) return out;
        Iterator<String> keys = pages.keys();
        while (keys.hasNext()) {
            try {
                out.add(Integer.parseInt(keys.next()));
            } catch (NumberFormatException ignored) {
                // not a page number
            }
        }
        Collections.sort(out);
        return out;
    }

    /** The content of the page, or DebateException("no_such_page"). */
    public static JSONObject getPage(int page, JSONObject doc)
            throws DebateException, JSONException {
        if (page == 100) return indexPage(doc);
        JSONObject pages = doc.optJSONObject("teletext");
        JSONObject stored = pages == null ? null : pages.optJSONObject(String.valueOf(page));
        if (stored == null) {
            throw new DebateException("no_such_page", 404, String.valueOf(page));
        }
        return stored;
    }

    /**
     * Generated index page 100 with at most 22 lines: one entry per stored
     * page (title cut or filled with dots to 36 characters, then the page
     * number) or a hint when no pages exist. Page numbers in odd hundreds are
     * yellow, in even ones cyan.
     */
    private static JSONObject indexPage(JSONObject doc) throws DebateException, JSONException {
        final int TEXT_LINES = 22;
        JSONArray lines = new JSONArray();
        ArrayList<Integer> numbers = pageNumbers(doc);
        JSONObject pages = doc.optJSONObject("teletext");
        if (numbers.isEmpty()) {
            lines.put(textLine("No pages yet.", "white"))
                    .put(textLine("", "white"))
                    .put(textLine("Agents publish them with", "white"))
                    .put(textLine("tv_teletext_publish {page: 101-899}", "cyan"));
        }
        for (int n : numbers) {
            if (lines.length() >= TEXT_LINES) break; // more pages than fit
            String title = pages.getJSONObject(String.valueOf(n)).optString("title");
            StringBuilder line = new StringBuilder(title);
            while (line.length() < 36) line.append('.');
            lines.put(textLine(line.substring(0, 36) + n, (n / 100) % 2 == 1 ? "yellow" : "cyan"));
        }
        return new JSONObject()
                .put("page", 100)
                .put("title", "INDEX")
                .put("lines", lines)
                .put("by", "DorraVio")
                .put("at", 0); // generated, not stored
    }

    /**
     * The next stored page in the direction (+1/-1) in cyclic order
     * "INDEX -> lowest number -> ... -> highest -> INDEX". From a page that
     * is not stored it goes to the next higher page (forward) or the next
     * lower one (backward), wrapping around as well.
     */
    public static int adjacentPage(JSONObject doc, int from, int direction) {
        ArrayList<Integer> ring = new ArrayList<>(pageNumbers(doc));
        ring.add(0, 100);
        int i = ring.indexOf(from);
        if (i < 0) {
            // not in the ring: find the first page above it
            i = 0;
            while (i < ring.size() && ring.get(i) < from) i++;
            if (direction < 0) {
                i = i - 1; // -1 wraps to the last page
            } else if (i >= ring.size()) {
                i = 0;
            }
        } else {
            i += direction;
        }
        i = Math.floorMod(i, ring.size());
        return ring.get(i);
    }

}
