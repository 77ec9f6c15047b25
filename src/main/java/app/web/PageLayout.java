/*
 * Static helpers read and edit a JSON layout in place: widgets carry a page number (default 1),
 * and widgetPages holds per-page metadata keyed by index, with optional id, name and touched time.
 * The page count is derived from the highest number in either array. References by number, id or
 * name go through lookupPageIndex before resolvePage or resolveOrCreatePage bound them, and
 * renumbering rewrites both arrays together.
 */
package app.web;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Page metadata and operations over the page-shaped layout. */
public abstract class PageLayout {
    public static volatile int pageCounter;

    /**
     * Ids are 1 to 40 lowercase letters, digits or dashes, not starting with a dash.
     */
    public static final Pattern pageIdPattern = Pattern.compile("^[a-z0-9][a-z0-9-]{0,39}$");

    /** Returns {first, last, hasPrevious, hasNext} for the block of five pages around the current one. */
    public static int[] getPageWindow(int current, int totalPages) {
        if (totalPages <= 0) return new int[] { 0, 0, 0, 0 };
        // Clamps current to 1..totalPages and rounds down to a block of five, so current 7 of 12
        // gives {6, 10, 1, 1} and current 99 of 12 gives {11, 12, 1, 0}.
        int start0 = ((Math.max(1, Math.min(totalPages, current)) - 1) / 5) * 5;
        int start = start0 + 1;
        int end = Math.min(totalPages, start0 + 5);
        return totalPages <= 5
                ? new int[] { 1, totalPages, 0, 0 }
                : new int[] { start, end, start > 1 ? 1 : 0, end < totalPages ? 1 : 0 };
    }

    public static int getPageCount(JSONObject layout) {
        JSONArray widgets = layout.optJSONArray("widgets"), pages = layout.optJSONArray("widgetPages");
        // Starting at 1 keeps the Home page counted in an empty layout, and the result is capped
        // at 1000.
        int count = 1;
        for (int i = 0; widgets != null && i < widgets.length(); i++) {
            JSONObject widget = widgets.optJSONObject(i);
            if (widget != null) count = Math.max(count, widget.optInt("page", 1));
        }
        for (int i = 0; pages != null && i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            if (page != null) count = Math.max(count, page.optInt("index", 1));
        }
        return Math.min(count, 1000);
    }

    /** Move every widget and metadata entry from a ceiling-inclusive page range. */
    public static void shiftPages(JSONObject layout, int floor, int ceiling, int delta) throws JSONException {
        JSONArray widgets = layout.optJSONArray("widgets"), pages = layout.optJSONArray("widgetPages");
        // Both bounds are inclusive and delta may be negative; nothing prevents pages landing on
        // numbers already in use.
        for (int i = 0; widgets != null && i < widgets.length(); i++) {
            JSONObject widget = widgets.optJSONObject(i);
            if (widget != null && widget.optInt("page", 1) >= floor && widget.optInt("page", 1) <= ceiling) widget.put("page", widget.optInt("page", 1) + delta);
        }
        for (int i = 0; pages != null && i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            // Entries without an index read as 0 here, unlike widgets, which default to 1.
            if (page != null && page.optInt("index") >= floor && page.optInt("index") <= ceiling) page.put("index", page.optInt("index") + delta);
        }
    }

    public static void swapPages(JSONObject layout, int a, int b) throws JSONException {
        JSONArray widgets = layout.optJSONArray("widgets"), pages = layout.optJSONArray("widgetPages");
        for (int i = 0; widgets != null && i < widgets.length(); i++) {
            JSONObject widget = widgets.optJSONObject(i);
            if (widget == null) continue;
            int page = widget.optInt("page", 1);
            // The else stops a widget just moved from a to b from being moved back in the same
            // pass.
            if (page == a) widget.put("page", b); else if (page == b) widget.put("page", a);
        }
        for (int i = 0; pages != null && i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            if (page == null) continue;
            int index = page.optInt("index");
            if (index == a) page.put("index", b); else if (index == b) page.put("index", a);
        }
    }

    /** Translate a page number, page id or page name to its page number, or -1 if none matches. */
    public static int lookupPageIndex(JSONObject layout, Object reference) {
        if (reference instanceof Number) return ((Number) reference).intValue();
        String ref = reference == null ? "" : String.valueOf(reference).trim();
        // Only 1 to 4 digits count as a number, so " 12 " gives 12 while "12345" is matched
        // against ids and names.
        if (ref.matches("\\d{1,4}")) return Integer.parseInt(ref);
        JSONArray pages = layout.optJSONArray("widgetPages");
        for (int i = 0; pages != null && i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            // Ids must match exactly, names ignore case, and the first matching entry wins.
            if (page != null && (ref.equals(page.optString("id")) || ref.equalsIgnoreCase(page.optString("name")))) return page.optInt("index");
        }
        return -1;
    }

    public static int resolvePage(JSONObject layout, Object reference) throws PageException {
        int page = lookupPageIndex(layout, reference);
        // Unknown ids and names (-1) and numbers outside 1 to the page count both fail with 404.
        if (page < 1 || page > getPageCount(layout)) throw new PageException(404, "no_such_page", String.valueOf(reference), null);
        return page;
    }

    public static JSONObject findPageEntry(int page, JSONObject layout) {
        JSONArray pages = layout.optJSONArray("widgetPages");
        // Returns the first entry with that index, or null if there is none.
        for (int i = 0; pages != null && i < pages.length(); i++) {
            JSONObject entry = pages.optJSONObject(i);
            if (entry != null && entry.optInt("index") == page) return entry;
        }
        return null;
    }

    public static JSONObject getOrCreatePageEntry(JSONObject layout, int page, long now) throws JSONException {
        JSONObject entry = findPageEntry(page, layout);
        if (entry != null) return entry;
        JSONArray pages = layout.optJSONArray("widgetPages");
        // Creates the widgetPages array on first use.
        if (pages == null) {
            pages = new JSONArray();
            layout.put("widgetPages", pages);
        }
        entry = new JSONObject().put("index", page).put("touched", now);
        pages.put(entry);
        return entry;
    }

    public static String getPageName(int page, JSONObject layout) {
        JSONObject entry = findPageEntry(page, layout);
        String name = entry == null ? "" : entry.optString("name", "");
        // Page 3 with no entry or an empty name reads as "Page 3".
        return name.isEmpty() ? "Page " + page : name;
    }

    public static int resolveOrCreatePage(JSONObject layout, Object ref, boolean requireExisting, long now)
            throws PageException, JSONException {
        int count = getPageCount(layout);
        int page = lookupPageIndex(layout, ref);
        // An unresolved reference becomes the id of a new page appended after the last one, with
        // id and name both set to it.
        if (page < 0) {
            String id = String.valueOf(ref).trim();
            if (!pageIdPattern.matcher(id).matches()) throw new PageException("bad_page", "a page number or id (a-z, 0-9, dashes)");
            if (requireExisting) throw new PageException(404, "no_such_page", id, null);
            if (count >= 1000) throw new PageException(409, "too_many_pages", "1000 pages", null);
            getOrCreatePageEntry(layout, count + 1, now).put("id", id).put("name", id);
            return count + 1;
        }
        // Only 0 reaches this check, since negative numbers take the new-id branch above.
        if (page < 1) throw new PageException("bad_page", "1 to 1000");
        // A number past the end yields the next page without creating metadata, so count 3 and ref
        // 9 give 4, and the result never exceeds 1000.
        if (page > count) {
            if (requireExisting) throw new PageException(404, "no_such_page", String.valueOf(page), null);
            return Math.min(count + 1, 1000);
        }
        return page;
    }

    public static void renamePage(JSONObject layout, Object ref, String name, long now)
            throws PageException, JSONException {
        int page = resolvePage(layout, ref);
        // The name goes through TextUtil.clip with limit 32 and is rejected if the result is
        // empty.
        String clean = TextUtil.clip(32, name == null ? "" : name);
        if (clean.isEmpty()) throw new PageException("bad_name", "1 to 32 characters");
        getOrCreatePageEntry(layout, page, now).put("name", clean).put("touched", now);
    }

    public static int removePage(JSONObject layout, Object ref, Object moveTo)
            throws PageException, JSONException {
        int page = resolvePage(layout, ref);
        int total = getPageCount(layout);
        if (page == 1) throw new PageException("home_page", "page 1 is the Home and cannot be removed");
        JSONArray widgets = layout.optJSONArray("widgets");
        // A missing or JSON null moveTo deletes the page's widgets; otherwise moveTo must name an
        // existing page other than this one.
        int target = moveTo == null || JSONObject.NULL.equals(moveTo) ? -1 : resolvePage(layout, moveTo);
        if (target == page) throw new PageException("bad_page", "moveTo is the page being removed");
        int moved = 0;
        // Walks backwards so that removing an element does not skip the next one.
        for (int index = widgets == null ? -1 : widgets.length() - 1; index >= 0; index--) {
            JSONObject widget = widgets.optJSONObject(index);
            if (widget == null || widget.optInt("page", 1) != page) continue;
            if (target > 0) {
                // Parks the widget on page -1 during the slot search and puts it back on its page
                // if no slot is found.
                widget.put("page", -1);
                int[] slot = WidgetValidator.findFreeSlot(widgets, target, widget.optInt("w", 1), widget.optInt("h", 1),
                        widget.optString("id"));
                // The move also fails when WidgetValidator.countOnPage reports 64 or more for the
                // target, and widgets moved before a failure stay moved.
                if (slot == null || WidgetValidator.countOnPage(widgets, target) >= 64) {
                    widget.put("page", page);
                    throw new PageException(409, "cell_taken", "no room on page " + target + " for " + widget.optString("id"), null);
                }
                widget.put("page", target).put("x", slot[0]).put("y", slot[1]);
                moved++;
            } else widgets.remove(index);
        }
        JSONArray pages = layout.optJSONArray("widgetPages");
        for (int index = pages == null ? -1 : pages.length() - 1; index >= 0; index--) {
            JSONObject entry = pages.optJSONObject(index);
            if (entry != null && entry.optInt("index") == page) pages.remove(index);
        }
        // Removing page 3 of 5 renumbers pages 4 and 5 to 3 and 4, including widgets just moved to
        // page 5.
        shiftPages(layout, page + 1, total, -1);
        // Counts the moved widgets, which is 0 when they were deleted.
        return moved;
    }
}
