/*
 * Validates a teletext page from input and stores it under its page number in the state's
 * "teletext" object, then hands the stored page back through out[0]. All input checks run before
 * state is touched. Each failure throws a DebateException with a code and an HTTP status.
 */
package app.web;

import app.config.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TeletextPublisher
        implements JsonPatch {

    public TeletextPublisher(int page, long at, String by, JSONObject input, JSONObject[] out) {
        this.out = out;
        this.page = page;
        this.input = input;
        this.by = by;
        this.at = at;
    }

    public final JSONObject[] out;
    public final int page;
    public final JSONObject input;
    public final String by;
    public final long at;

        @Override public void apply2(JSONObject state)
                throws DebateException, org.json.JSONException { String title = TextUtil.clip(32, input.optString("title", ""));
            // The title is clipped before this test, so an overlong title is cut to 32 characters
            // and only an empty one fails.
            if(title.isEmpty())
                throw new DebateException("bad_title", 400, "title: 1 to 32 characters");
            JSONArray src = input.optJSONArray("lines");
            if(src == null || src.length() == 0 )
                throw new DebateException("bad_lines", 400, "lines: 1 to 22 (text, or {text, color})");
            if(src.length() > 22)
                throw new DebateException("too_many", 400, "22 lines");
            JSONArray lines = new JSONArray();
            for(int i = 0; i < src.length(); i++ ) {
                // A line is either {text, color} or a plain value printed as text. Null or JSON
                // null becomes an empty line. color defaults to white but must be in
                // Teletext.COLORS, and text is cut to 40 characters.
                Object item = src.opt(i); String text; String color = "white";
                if(item instanceof JSONObject) {
                    text = ((JSONObject) item).optString("text", "");
                    color = ((JSONObject) item).optString("color", "white");
                }
                else
                    text = item == null || JSONObject.NULL.equals(item) ? "" : String.valueOf(item);
                if( !Teletext.COLORS.contains(color))
                    throw new DebateException("bad_color", 400, "color: one of " + Teletext.COLORS);
                lines.put(new JSONObject().put("text", TextUtil.clip(40, text)).put("color", color));
            }
            JSONObject tt = state.optJSONObject("teletext");
            if(tt == null)
                tt = Utils.createChildObject("teletext", state);
            String key = String.valueOf(page);
            // Replacing an existing page number is always allowed; only a new number is refused
            // once 60 pages are stored.
            if( !tt.has(key) && tt.length() >= 60)
                throw new DebateException("full", 409, "60 pages; remove one first");
            JSONObject page2 = new JSONObject().put("page", page).put("title", title)
                .put("lines", lines).put("by", TextUtil.clip(40, by)).put("at", at);
            tt.put(key, page2); out[0] = page2;
        }
}
