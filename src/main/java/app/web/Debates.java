/*
 * Holds at most eight debates in memory, each a JSON object with an id, topic, opener, state and
 * up to four agent answers. It also describes and checks step lists built from a fixed set of TV
 * tools. openDebate creates debates named d1, d2 and so on, answerDebate adds or replaces answers
 * while a debate is open, and getDebate looks one up. All three lock the class, which guards the
 * shared map and counter. Failures surface as DebateException with an HTTP status, and
 * describeStep and validateSteps touch no shared state.
 */
package app.web;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Debates {
    /**
     * validateSteps accepts only these tool names and lists them in its error message.
     */
    public static final List<String> TOOLS = Arrays.asList("tv_ha_run",
            "tv_launch_app", "tv_set_theme", "tv_radio", "tv_send_key", "tv_open",
            "tv_notify", "tv_screensaver", "tv_page_show");
    /**
     * Kept in creation order so the first key is the oldest debate, which openDebate evicts first.
     */
    public static final LinkedHashMap<String, JSONObject> debates = new LinkedHashMap<>();
    /**
     * Only ever incremented, so while the class stays loaded an evicted debate's id is not handed
     * out again.
     */
    public static int counter;

    /**
     * Returns the stored object itself rather than a copy, or fails with 404 no_such_debate.
     */
    public static synchronized JSONObject getDebate(String id) throws DebateException {
        JSONObject d = debates.get(id);
        if (d == null) throw new DebateException("no_such_debate", HttpURLConnection.HTTP_NOT_FOUND, id);
        return d;
    }

    /**
     * Adds an agent's answer to an open debate and returns the debate object. Text keeps up to 24
     * lines and 1200 characters and must not be empty after that. A preview that is present and
     * not JSON null must pass sanitizePreview, or the whole answer fails with 400. An unknown id
     * gives 404, and any state other than open gives 409.
     */
    public static synchronized JSONObject answerDebate(String id, String who,
                                                       JSONObject in, long now) throws DebateException, JSONException {
        JSONObject d = debates.get(id);
        if (d == null) throw new DebateException("no_such_debate", HttpURLConnection.HTTP_NOT_FOUND, id);
        if (!"open".equals(d.optString("state")))
            throw new DebateException("closed", HttpURLConnection.HTTP_CONFLICT, "the owner has already chosen");
        String text = ShiftUtil.clipLines(1200, 24, in.optString("text", ""));
        if (text.isEmpty()) throw new DebateException("bad_text", HttpURLConnection.HTTP_BAD_REQUEST, "text: your answer, ≤1200");
        String agent = TextUtil.clip(40, who);
        JSONArray entries = d.getJSONArray("entries");
        JSONObject e = new JSONObject().put("agent", agent).put("text", text).put("at", now);
        if (in.has("preview") && !JSONObject.NULL.equals(in.opt("preview"))) {
            JSONObject safe = AgentBoard.sanitizePreview(in.optJSONObject("preview"));
            if (safe == null) throw new DebateException("bad_preview", HttpURLConnection.HTTP_BAD_REQUEST,
                    "{kind: image, url}, {kind: diff | text, text}, {kind: chart, points}");
            e.put("preview", safe);
        }
        // an agent's new answer replaces its earlier one
        for (int i = 0; i < entries.length(); i++)
            if (agent.equals(entries.getJSONObject(i).optString("agent"))) { entries.put(i, e); return d; }
        // The replace loop runs first, so an agent that already answered can resubmit even when
        // four answers exist; only a fifth distinct agent gets 409 full.
        if (entries.length() >= 4)
            throw new DebateException("full", HttpURLConnection.HTTP_CONFLICT, "4 agents already answered");
        entries.put(e);
        return d;
    }

    /**
     * An empty topic fails with 400 before anything is evicted. Otherwise the oldest debates are
     * dropped, whatever their state, until fewer than eight remain. Example: with d1 to d8 stored,
     * opening another removes d1 and adds d9.
     */
    public static synchronized JSONObject openDebate(long now, String by, JSONObject in)
            throws DebateException, JSONException {
        String topic = TextUtil.clip(160, in.optString("topic", ""));
        if (topic.isEmpty()) throw new DebateException("bad_topic", HttpURLConnection.HTTP_BAD_REQUEST, "topic: 1 to 160 characters");
        while (debates.size() >= 8) debates.remove(debates.keySet().iterator().next());
        String id = "d" + (++counter);
        JSONObject d = new JSONObject().put("id", id).put("topic", topic)
                .put("by", TextUtil.clip(40, by)).put("at", now)
                .put("state", "open").put("entries", new JSONArray());
        debates.put(id, d);
        return d;
    }

    /**
     * Turns a step into a short phrase for people, reading the tool's args with fallback keys and
     * ? when a field is missing. Example: tv_radio with action play and station Jazz gives radio:
     * play Jazz. An unknown tool name comes back as is, and a step with no tool gives an empty
     * string.
     */
    public static String describeStep(JSONObject s) {
        // Missing or non-object args count as empty, so each case falls back to its defaults.
        JSONObject a = s.optJSONObject("args") != null ? s.optJSONObject("args") : new JSONObject();
        switch (s.optString("tool")) {
            case "tv_notify":      return "a note: " + TextUtil.clip(80, a.optString("text", a.optString("title", "")));
            case "tv_open":        return "open " + TextUtil.clip(30, a.optString("target", "?"));
            case "tv_send_key":    return "press " + TextUtil.clip(30, a.optString("key", "?"));
            case "tv_screensaver": return "screensaver " + TextUtil.clip(20, a.optString("action", "on"));
            case "tv_radio":       return "radio: " + TextUtil.clip(20, a.optString("action", "?"))
                    + (a.has("station") ? " " + TextUtil.clip(40, a.optString("station")) : "");
            case "tv_launch_app":  return "open the app " + TextUtil.clip(80, a.optString("package", a.optString("name", "?")));
            case "tv_set_theme":   return "theme " + TextUtil.clip(40, a.optString("name", "?"));
            case "tv_page_show":   return "show the widget page " + TextUtil.clip(40, a.optString("page", "?"));
            case "tv_ha_run":      return "Home Assistant: " + TextUtil.clip(80, a.optString("entity", a.optString("entity_id", "?")))
                    + (a.has("service") ? " (" + TextUtil.clip(30, a.optString("service")) + ")" : "");
            default:               return s.optString("tool");
        }
    }

    /**
     * Checks a list of 1 to 12 steps and returns new objects holding only tool and args, so other
     * keys a step carried are dropped. A step that isn't an object or names a tool outside TOOLS
     * fails with its one-based position. Args whose serialized form exceeds 2000 characters also
     * fail. Example: 13 steps fail with too_many before any step is read.
     */
    public static JSONArray validateSteps(JSONArray steps) throws DebateException, JSONException {
        if (steps == null || steps.length() == 0)
            throw new DebateException("bad_steps", HttpURLConnection.HTTP_BAD_REQUEST, "steps: 1 to 12 {tool, args}");
        if (steps.length() > 12)
            throw new DebateException("too_many", HttpURLConnection.HTTP_BAD_REQUEST, "12 steps");
        JSONArray out = new JSONArray();
        for (int i = 0; i < steps.length(); i++) {
            JSONObject s = steps.optJSONObject(i);
            String tool = s == null ? "" : s.optString("tool", "");
            if (!TOOLS.contains(tool))
                throw new DebateException("bad_step", HttpURLConnection.HTTP_BAD_REQUEST, "step " + (i + 1) + ": one of " + TOOLS);
            JSONObject args = s.optJSONObject("args") != null ? s.optJSONObject("args") : new JSONObject();
            if (args.toString().length() > 2000)
                throw new DebateException("bad_step", HttpURLConnection.HTTP_BAD_REQUEST, "step " + (i + 1) + ": args too big");
            out.put(new JSONObject().put("tool", tool).put("args", args));
        }
        return out;
    }

}
