/*
 * Validates dashboard widgets and lays them out on numbered pages, each a 12-column by 6-row grid,
 * inside a JSONArray that the caller owns and that is changed in place. addWidget and updateWidget
 * check ids, types, pages and sizes, run sanitizeData on the type's data, and then either take the
 * first free slot from findFreeSlot or hand an explicit position to placeWidget. placeWidget may
 * call pushWidgets to move overlapping neighbours elsewhere. Rejections are thrown as
 * PageException with a short code and a hint, and failed placements also carry up to eight free
 * cells from freeSlots. Every overlap test goes through isAreaFree.
 */
package app.web;

import app.config.Utils;
import app.ui.KeyComparator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WidgetValidator {

/**
 * Ids start with a lowercase letter or digit, followed by up to 47 more characters from the set,
 * so the total length is 1 to 48; addWidget and the shortcut items both use it.
 */
public static final java.util.regex.Pattern idPattern = java.util.regex.Pattern.compile("^[a-z0-9][a-z0-9._-]{0,47}$");

/**
 * Requires a domain part, a dot and an object part, e.g. "scene.movie" matches but "Scene.movie"
 * and "scene" do not.
 */
public static final java.util.regex.Pattern entityIdPattern = java.util.regex.Pattern.compile("^[a-z_]{1,32}\\.[a-z0-9_]{1,64}$");

/**
 * Raw HashSet of the accepted type strings; sanitizeData's switch and addWidget's size defaults
 * must name the same strings, and its contents are printed into bad_type messages.
 */
public static final java.util.HashSet widgetTypes = new java.util.HashSet(java.util.Arrays.asList
    ("lines", "stat", "text", "image", "chart", "page", "shortcuts", "homeassistant.scenes", "homeassistant.entities", "radio", "qr"));

/** A widget type's entry in the catalogue: the shape of its data. */
public static JSONObject describe(String data) throws JSONException {
  return new JSONObject().put("data", data);
}

public static JSONObject sanitizeData(String type, JSONObject data) throws PageException, JSONException {
  // clamp the widget data, too big rejects, strings get clamped, items past the limit reject
  JSONObject src = data != null ? data : new JSONObject();
  // The limit is measured on the serialized JSON in UTF-8 bytes, so a 17,000-byte payload is
  // rejected before any per-type work; a null data object counts as {}.
  if (src.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 16 * 1024) {
    throw new PageException("too_big", "data is over 16 KB");
  }
  JSONObject out = new JSONObject();
  switch (type) {
    case "text" -> {
      // Splitting with limit -1 keeps trailing empty lines, so "a\n\n" gives three entries; the
      // final trim removes those blank ends again.
      String[] lines = src.optString("text", "").replace("\r\n", "\n").split("\n", -1);
      StringBuilder sb = new StringBuilder();
      // Stops at 30 lines or once the builder reaches 1024 characters, and each line is clipped to
      // the space left, so for example a 1,000-character first line leaves only 24 for everything
      // after it, minus the newline.
      for (int i = 0; i < lines.length && i < 30 && sb.length() < 1024; i++) {
        if (i > 0) sb.append('\n');
        sb.append(TextUtil.clip(1024 - sb.length(), lines[i]));
      }
      out.put("text", sb.toString().trim());
    }
    case "lines" -> {
      JSONArray lines = src.optJSONArray("lines");
      JSONArray clean = new JSONArray();
      // More than eight lines is an error rather than a cut, but entries that are not objects are
      // skipped silently.
      if (lines != null && lines.length() > 8) throw new PageException("too_many", "8 lines");
      for (int i = 0; lines != null && i < lines.length(); i++) {
        JSONObject line = lines.optJSONObject(i);
        if (line == null) continue;
        JSONObject cleanLine = new JSONObject()
          .put("label", TextUtil.clip(16, line.optString("label", "")))
          .put("value", TextUtil.clip(64, line.optString("value", "")));
        String tone = line.optString("tone", "");
        // A tone is kept only if it is in TextUtil.tones; any other value is dropped instead of
        // being rejected.
        if (TextUtil.tones.contains(tone)) cleanLine.put("tone", tone);
        clean.put(cleanLine);
      }
      out.put("lines", clean);
    }
    case "stat" -> {
      out.put("value", TextUtil.clip(16, src.optString("value", "")))
        .put("unit", TextUtil.clip(8, src.optString("unit", "")))
        .put("label", TextUtil.clip(32, src.optString("label", "")));
      String delta = TextUtil.clip(16, src.optString("delta", ""));
      if (!delta.isEmpty()) out.put("delta", delta);
      String trend = src.optString("trend", "");
      // Only up, down and flat survive; any other trend value is omitted.
      if (trend.equals("up") || trend.equals("down") || trend.equals("flat")) out.put("trend", trend);
    }
    case "qr" -> {
      // The "skill" preset ignores url and label; otherwise the trimmed url must pass isSafeUrl.
      if ("skill".equals(src.optString("preset", ""))) out.put("preset", "skill"); else {
        String url = src.optString("url", "").trim();
        if (!isSafeUrl(url)) throw new PageException("bad_url", "preset \"skill\", or an https:// / LAN http:// url");
        out.put("url", url).put("label", TextUtil.clip(32, src.optString("label", "")));
      }
    }
    case "chart" -> {
      JSONArray points = src.optJSONArray("points");
      JSONArray clean = new JSONArray();
      if (points == null || points.length() == 0) throw new PageException("bad_data", "points: 1 to 120 numbers");
      if (points.length() > 120) throw new PageException("too_many", "120 points");
      for (int i = 0; i < points.length(); i++) {
        // Non-numeric entries read as NaN and are rejected together with infinities, so ["1", 2]
        // succeeds only if the library parses "1" as a number.
        double v = points.optDouble(i, Double.NaN);
        if (Double.isNaN(v) || Double.isInfinite(v)) throw new PageException("bad_data", "points must be numbers");
        clean.put(v);
      }
      // Any kind other than "bars" becomes "spark".
      out.put("points", clean)
        .put("kind", "bars".equals(src.optString("kind")) ? "bars" : "spark")
        .put("label", TextUtil.clip(32, src.optString("label", "")))
        .put("unit", TextUtil.clip(8, src.optString("unit", "")));
    }
    case "image" -> {
      String url = src.optString("url", "").trim();
      if (!isSafeUrl(url)) throw new PageException("bad_url", "https://, or http:// to a LAN or tailnet IP address");
      out.put("url", url).put("fit", "contain".equals(src.optString("fit")) ? "contain" : "cover");
    }
    case "page" -> {
      String url = src.optString("url", "").trim();
      // Plain https is not enough here; the url must satisfy AgentApiServer.isLanUrl.
      if (!AgentApiServer.isLanUrl(url)) throw new PageException("not_lan_url", "http:// to a LAN or tailnet IP address");
      out.put("url", url);
    }
    case "shortcuts" -> {
      JSONArray items = src.optJSONArray("items");
      JSONArray clean = new JSONArray();
      if (items == null || items.length() == 0) throw new PageException("bad_data", "items: 1 to 16 shortcuts");
      if (items.length() > 16) throw new PageException("too_many", "16 shortcuts");
      for (int i = 0; i < items.length(); i++) {
        JSONObject it = items.optJSONObject(i);
        // A non-object item or a bad id fails the whole request rather than being skipped.
        if (it == null || !idPattern.matcher(it.optString("id", "")).matches())
          throw new PageException("bad_data", "shortcut id");
        JSONObject action = TextUtil.sanitizeAction(it.optJSONObject("action"));
        if (action == null)
          throw new PageException("bad_data", "shortcut " + it.optString("id") + ": action");
        clean.put(new JSONObject().put("id", it.getString("id"))
          .put("label", TextUtil.clip(16, it.optString("label", it.getString("id"))))
          .put("icon", TextUtil.clip(16, it.optString("icon", "")))
          .put("action", action));
      }
      out.put("items", clean);
    }
    case "homeassistant.entities", "homeassistant.scenes" -> {
      // The string "all" is accepted only for scenes; for entities it falls into the array branch
      // and fails with bad_data.
      if ("all".equals(src.opt("items")) && type.equals("homeassistant.scenes")) {
        out.put("items", "all");
      } else {
        JSONArray items = src.optJSONArray("items");
        JSONArray clean = new JSONArray();
        if (items == null || items.length() == 0) throw new PageException("bad_data", "items: entity ids");
        if (items.length() > 48) throw new PageException("too_many", "48 items");
        for (int i = 0; i < items.length(); i++) {
          Object raw = items.opt(i);
          // Items may be bare strings or objects, and a bare "light.desk" becomes
          // {"entity":"light.desk"} before validation.
          JSONObject it = raw instanceof JSONObject ? (JSONObject) raw : new JSONObject().put("entity", String.valueOf(raw));
          String entity = it.optString("entity", "");
          if (!entityIdPattern.matcher(entity).matches())
            throw new PageException("bad_data", "entity id like scene.movie");
          JSONObject row = Utils.singleEntryJson("entity", entity);
          String label = TextUtil.clip(24, it.optString("label", ""));
          if (!label.isEmpty()) row.put("label", label);
          String icon = TextUtil.clip(4, it.optString("icon", ""));
          if (!icon.isEmpty()) row.put("icon", icon);
          // confirm is written only when true, so false and a missing value produce the same row.
          if (it.optBoolean("confirm")) row.put("confirm", true);
          clean.put(row);
        }
        out.put("items", clean);
      }
      // Columns default to 3 and are clamped to 1..6, so 0 becomes 1 and 9 becomes 6.
      out.put("columns", Math.max(1, Math.min(6, src.optInt("columns", 3))));
    }
    case "radio" -> { /* no data */ }
    default -> throw new PageException("bad_type", "one of " + widgetTypes);
  }
  return out;
}

// Scan the array

public static int countOnPage(JSONArray widgets, int page) {
  // how many widgets on this page
  int n = 0;
  for (int i = 0; i < widgets.length(); i++) {
    JSONObject w = widgets.optJSONObject(i);
    if (w != null && w.optInt("page", 1) == page) n++;
  }
  return n;
}

public static JSONObject addWidget(long nowMs, String owner, JSONArray widgets, JSONObject o) throws PageException, JSONException {
  // validate the widget object and append it, rejects bad shapes with one message
  String id = o.optString("id", "");
  if (!idPattern.matcher(id).matches()) throw new PageException("bad_id", "a-z, 0-9, . _ -, up to 48");
  // Duplicate ids are refused with status 409 before any other validation.
  if (indexOfWidget(widgets, id) >= 0) throw new PageException(409, "exists", "a widget with this id exists; use tv_widget_update or tv_widget_move", null);
  if (widgets.length() >= 2000) throw new PageException(409, "too_many", "2000 widgets", null);
  String type = o.optString("type", "");
  if (!widgetTypes.contains(type)) throw new PageException("bad_type", "one of " + widgetTypes);
  // page: omitted means page 1
  int page = o.has("page") ? o.optInt("page", 0) : 1;
  if (page < 1 || page > 1000) throw new PageException("bad_page", "1 to 1000");
  // Counts the target page before placement, so a page holding 64 widgets refuses even a widget
  // that would fit geometrically.
  if (countOnPage(widgets, page) >= 64) throw new PageException(409, "page_full", "64 widgets per page", null);
  // size: omitted means a sensible per-type default
  int dw = 3, dh = 2;
  switch (type) {
    case "stat", "radio" -> { dw = 2; dh = 1; }
    case "chart", "homeassistant.entities" -> { dw = 4; dh = 2; }
    case "image", "page", "homeassistant.scenes" -> { dw = 4; dh = 3; }
    default -> { // lines, text, shortcuts, qr
    }
  }
  int w = o.has("w") ? o.optInt("w", 0) : dw;
  int h = o.has("h") ? o.optInt("h", 0) : dh;
  if (w < 1 || w > 12 || h < 1 || h > 6) throw new PageException("bad_size", "w 1-12, h 1-6");
  // Data is sanitized before placement, so bad data fails without touching the array.
  JSONObject data = sanitizeData(type, o.optJSONObject("data"));
  int x, y;
  // The first free slot is used only when both x and y are absent; if either is given, the missing
  // one defaults to 0.
  if (!o.has("x") && !o.has("y")) {
    int[] slot = findFreeSlot(widgets, page, w, h, null);
    if (slot == null) throw new PageException(409, "cell_taken",
      "no free " + w + "×" + h + " slot on page " + page, freeSlots(widgets, page, 1, 1, null));
    x = slot[0]; y = slot[1];
  } else {
    x = o.optInt("x", 0); y = o.optInt("y", 0);
    placeWidget(widgets, id, page, x, y, w, h, o.optBoolean("push"));
  }
  JSONObject widget = Utils.pairJson("id", id, "type", type)
    .put("page", page).put("x", x).put("y", y).put("w", w).put("h", h)
    .put("title", TextUtil.clip(48, o.optString("title", "")))
    .put("icon", TextUtil.clip(16, o.optString("icon", "")))
    .put("data", data).put("updatedAt", nowMs).put("owner", owner);
  // A ttl of 5 is stored as 10, and one of 100000 as 86400; a non-integer ttl becomes 180.
  if (o.has("ttl")) widget.put("ttl", Math.max(10, Math.min(86400, o.optInt("ttl", 180))));
  widgets.put(widget);
  return widget;
}

// Grid search

public static int[] findFreeSlot(JSONArray widgets, int page, int w, int h, String ignoreId) {
  // first top-left cell the w×h rectangle fits into, scanning down rows
  for (int y = 0; y + h <= 6; y++)
    for (int x = 0; x + w <= 12; x++)
      if (isAreaFree(page, x, y, w, h, ignoreId, widgets)) return new int[]{x, y};
  return null;
}

public static boolean isAreaFree(int page, int x, int y, int w, int h, String ignoreId, JSONArray widgets) {
  // inside the grid and no widget rectangle overlaps this one, ignoring the widget being moved
  if (x < 0 || y < 0 || w < 1 || h < 1 || x + w > 12 || y + h > 6) return false;
  for (int i = 0; i < widgets.length(); i++) {
    JSONObject other = widgets.optJSONObject(i);
    if (other == null || other.optInt("page", 1) != page) continue;
    // With ignoreId null, no widget is skipped.
    if (other.optString("id").equals(ignoreId)) continue;
    int ox = other.optInt("x"), oy = other.optInt("y");
    int ow = other.optInt("w", 1), oh = other.optInt("h", 1);
    // Half-open interval test, e.g. x=2,w=3 covers columns 2–4 and ox=4,ow=2 covers 4–5; since 2<6
    // and 4<5 the x spans overlap, while ox=5 would not.
    if (x < ox + ow && ox < x + w && y < oy + oh && oy < y + h) return false;
  }
  return true;
}

public static JSONArray freeSlots(JSONArray widgets, int page, int w, int h, String ignoreId) throws JSONException {
  // up to 8 free cells, sent back with a failed placement
  JSONArray slots = new JSONArray();
  // Same scan order as findFreeSlot but collects up to eight top-left cells, checked at both loop
  // levels so scanning ends once eight are found.
  for (int y = 0; y + h <= 6 && slots.length() < 8; y++)
    for (int x = 0; x + w <= 12 && slots.length() < 8; x++)
      if (isAreaFree(page, x, y, w, h, ignoreId, widgets))
        slots.put(new JSONObject().put("x", x).put("y", y));
  return slots;
}

public static int indexOfWidget(JSONArray widgets, String id) {
  for (int i = 0; i < widgets.length(); i++) {
    JSONObject w = widgets.optJSONObject(i);
    // Returns the first match, and addWidget's duplicate check keeps ids unique.
    if (w != null && id.equals(w.optString("id"))) return i;
  }
  return -1;
}

public static JSONArray widgetsOnPage(JSONArray widgets, int page) {
  // page 0 means every widget, the result is sorted
  java.util.ArrayList<JSONObject> list = new java.util.ArrayList<>();
  for (int i = 0; i < widgets.length(); i++) {
    JSONObject w = widgets.optJSONObject(i);
    if (w == null) continue;
    // Page 0 includes every widget, even those without a page field.
    if (page != 0 && w.optInt("page", 1) != page) continue;
    list.add(w);
  }
  // Sorting works on the list before wrapping, so the caller's array order is left unchanged.
  list.sort(new KeyComparator(13));
  return new JSONArray(list);
}

public static JSONObject updateWidget(long nowMs, String id, JSONArray widgets, JSONObject o) throws PageException, JSONException {
  // absent fields keep their value
  int i = indexOfWidget(widgets, id);
  if (i < 0) throw new PageException(404, "no_such_widget", id, null);
  JSONObject widget = widgets.getJSONObject(i);
  // Each of page, w and h falls back to the stored value only when absent, and a present
  // non-integer reads as 0 and is rejected below.
  int page = o.has("page") ? o.optInt("page", 0) : widget.optInt("page", 1);
  int w = o.has("w") ? o.optInt("w", 0) : widget.optInt("w", 1);
  int h = o.has("h") ? o.optInt("h", 0) : widget.optInt("h", 1);
  if (page < 1 || page > 1000) throw new PageException("bad_page", "1 to 1000");
  if (w < 1 || w > 12 || h < 1 || h > 6) throw new PageException("bad_size", "w 1-12, h 1-6");
  // The capacity check applies only when moving to another page; staying on the same page never
  // counts against the limit.
  if (page != widget.optInt("page", 1) && countOnPage(widgets, page) >= 64)
    throw new PageException(409, "page_full", "64 widgets per page", null);
  // no x/y: keep the position on the same page, else take a free slot on the new page
  int x, y;
  if (!o.has("x") && !o.has("y")) {
    if (page != widget.optInt("page", 1)) {
      // Passing the widget's own id lets it ignore its old rectangle, though after a page change
      // it is already on another page.
      int[] slot = findFreeSlot(widgets, page, w, h, id);
      if (slot == null) throw new PageException(409, "cell_taken",
        "no free " + w + "×" + h + " slot on page " + page, freeSlots(widgets, page, 1, 1, id));
      x = slot[0]; y = slot[1];
    } else {
      x = widget.optInt("x"); y = widget.optInt("y");
    }
  } else {
    // When only one coordinate is given, the other keeps its stored value.
    x = o.has("x") ? o.optInt("x", 0) : widget.optInt("x");
    y = o.has("y") ? o.optInt("y", 0) : widget.optInt("y");
  }
  // Runs before the widget's fields are rewritten, so a validation or placement failure leaves it
  // unchanged; the position is re-checked even when unchanged, and it passes at once because the
  // widget ignores itself.
  placeWidget(widgets, id, page, x, y, w, h, o.optBoolean("push"));
  // The JSONObject is mutated inside the array and returned, so the caller sees the stored object.
  return widget.put("page", page).put("x", x).put("y", y).put("w", w).put("h", h).put("updatedAt", nowMs);
}

public static void placeWidget(JSONArray widgets, String id, int page, int x, int y, int w, int h, boolean push) throws PageException, JSONException {
  // fits, occupied without push, or push the overlapping neighbours to free slots
  if (x < 0 || y < 0 || x + w > 12 || y + h > 6)
    throw new PageException(409, "cell_taken", "outside the 12×6 grid", freeSlots(widgets, page, w, h, id));
  // The widget's own id is ignored so it never collides with its current position.
  if (isAreaFree(page, x, y, w, h, id, widgets)) return;
  if (!push) throw new PageException(409, "cell_taken",
    "another widget is there; pass push:true or use a free slot", freeSlots(widgets, page, w, h, id));
  try {
    // pushWidgets reports lack of room as a JSONException, which is turned into a 409 cell_taken
    // with free cells.
    pushWidgets(page, x, y, w, h, id, widgets);
  } catch (JSONException noRoom) {
    throw new PageException(409, "cell_taken", "no room to push the other widgets", freeSlots(widgets, page, w, h, id));
  }
}

public static void pushWidgets(int page, int x, int y, int w, int h, String id, JSONArray widgets) throws JSONException {
  // hold the target area, then first-fit each overlapping widget from this page onward
  java.util.ArrayList<String> moved = new java.util.ArrayList<>();
  // Overlapping neighbours are collected before any of them moves, so later moves cannot change
  // which widgets count as overlapping.
  java.util.ArrayList<JSONObject> losers = new java.util.ArrayList<>();
  for (int i = 0; i < widgets.length(); i++) {
    JSONObject other = widgets.optJSONObject(i);
    if (other == null || other.optInt("page", 1) != page || other.optString("id").equals(id)) continue;
    int ox = other.optInt("x"), oy = other.optInt("y");
    int ow = other.optInt("w", 1), oh = other.optInt("h", 1);
    if (x < ox + ow && ox < x + w && y < oy + oh && oy < y + h) losers.add(other);
  }
  // A placeholder rectangle on the target area keeps findFreeSlot from putting a displaced
  // neighbour back into the space being cleared; its id starts with a NUL character so it cannot
  // match the id pattern.
  JSONObject hold = new JSONObject().put("id", "\0hold").put("page", page)
    .put("x", x).put("y", y).put("w", w).put("h", h);
  widgets.put(hold);
  try {
    for (JSONObject lw : losers) {
      int lw2 = lw.optInt("w", 1), lh2 = lw.optInt("h", 1);
      lw.put("page", -1); // pull off the grid so a neighbour cannot take its old slot
      int pg = page;
      int[] spot = null;
      // Tries the original page first and then each later page up to 1000, skipping pages that
      // already hold 64 widgets.
      while (spot == null && pg <= 1000) {
        if (countOnPage(widgets, pg) < 64) spot = findFreeSlot(widgets, pg, lw2, lh2, lw.optString("id"));
        if (spot == null) pg++;
      }
      // Only the current widget's page is restored before the throw; widgets moved earlier in this
      // loop keep their new positions.
      if (spot == null) { lw.put("page", page); throw new JSONException("no room"); } // caught as cell_taken
      lw.put("page", pg).put("x", spot[0]).put("y", spot[1]);
      moved.add(lw.optString("id"));
    }
  } finally {
    // The placeholder was the last element added, so removing the last index takes it out on both
    // success and failure.
    widgets.remove(widgets.length() - 1); // the hold out, even on the no-room throw
  }
}

public static JSONObject dataEnvelope(String data) throws JSONException {
  // wraps the value as {"data": data}
  return Utils.singleEntryJson("data", data);
}

/**
 * Urls over 512 characters or null are refused.
 */
public static boolean isSafeUrl(String url) {
  // for widget loaded urls, https always, http only to a LAN
  if (url == null || url.length() > 512) return false;
  if (url.startsWith("https://"))
    return url.length() > 8 && url.indexOf(' ') < 0;
  return AgentApiServer.isLanUrl(url);
}

}
