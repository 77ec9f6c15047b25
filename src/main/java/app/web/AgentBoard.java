/*
 * Keeps an in-memory board of agents, each with status text, progress, an optional preview and an
 * optional pending question, plus a rolling event log for clients. updateStatus and addEvent
 * change the board under this object's lock. Each appends events numbered from seq, keeps at most
 * 300 and then runs notifyObservers. answerWaiting clears a question and logs the answer through
 * addEvent. snapshot returns the agents and recent events and also prunes long-idle agents.
 * agent() finds or creates entries, capped at 24, and sanitizePreview rebuilds caller-supplied
 * previews into a fixed shape for each kind.
 */
package app.web;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AgentBoard {
    public static final AgentBoard INSTANCE = new AgentBoard();

    /**
     * Rebuilds a preview from only the fields its kind allows, or returns null when the kind is
     * unknown or its content fails a check. A kept preview starts with kind and, if non-empty, a
     * title clipped to 60 characters. An image needs either an https URL of 9 to 512 characters
     * with no whitespace or a URL AgentApiServer.isLanUrl accepts. diff and text keep up to 200
     * lines and 8000 or 4000 characters, and a chart needs 1 to 120 finite numbers.
     */
    public static JSONObject sanitizePreview(JSONObject p) throws JSONException {
        if (p == null) return null;
        String kind = p.optString("kind", "");
        JSONObject preview = Utils.singleEntryJson("kind", kind);
        String title = TextUtil.clip(60, p.optString("title", ""));
        if (!title.isEmpty()) preview.put("title", title);
        if ("image".equals(kind)) {
            String url = p.optString("url", "").trim();
            boolean local = url.startsWith("https://") && url.length() > 8 && url.length() <= 512
                    && !url.matches(".*\\s.*");
            if (!local && !AgentApiServer.isLanUrl(url)) return null;
            return preview.put("url", url);
        }
        if ("diff".equals(kind) || "text".equals(kind)) {
            String t = ShiftUtil.clipLines("diff".equals(kind) ? 8000 : 4000, 200, p.optString("text", ""));
            if (t.isEmpty()) return null;
            return preview.put("text", t);
        }
        if (!"chart".equals(kind)) return null;
        JSONArray in = p.optJSONArray("points");
        if (in == null || in.length() == 0 || in.length() > 120) return null;
        JSONArray out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            double v = in.optDouble(i, Double.NaN);
            // optDouble yields NaN for an entry that isn't a number, so one bad or infinite point
            // rejects the whole chart instead of being skipped.
            if (Double.isNaN(v) || Double.isInfinite(v)) return null;
            out.put(v);
        }
        return preview.put("points", out)
                .put("label", TextUtil.clip(32, p.optString("label", "")));
    }

    /**
     * Maps DeviceState fields to wire names: name is the status text, port the progress, createdAt
     * the time that text last changed, and state the preview. mode and accent are the pending
     * question's id and text, sent as waiting only while mode is non-empty.
     */
    public static JSONObject toJson(DeviceState d) throws JSONException {
        JSONObject o = new JSONObject().put("agent", d.id).put("text", d.name)
                .put("progress", d.port).put("at", d.updatedAt).put("since", d.createdAt);
        if (!d.mode.isEmpty()) o.put("waiting", new JSONObject().put("id", d.mode).put("question", d.accent));
        if (d.state != null) o.put("preview", d.state);
        return o;
    }

    /**
     * Keyed by clipped id in insertion order, so the first key is the oldest entry; agent() relies
     * on that for its fallback eviction.
     */
    public final LinkedHashMap<String, DeviceState> agents = new LinkedHashMap<>();
    /**
     * Newest events at the tail; every append is followed by dropping from the head down to 300.
     */
    public final ArrayDeque<JSONObject> events = new ArrayDeque<>();
    /**
     * Each event takes the pre-incremented value, so the first event is numbered 1.
     */
    public long seq;
    public volatile Runnable listener;
    public final CopyOnWriteArrayList<Runnable> observers = new CopyOnWriteArrayList<>();

    /**
     * Finds or creates the agent for who, using the id agent when who is null or empty and
     * clipping to 40 characters. At 24 entries a new id first evicts one: the agent with the
     * smallest updatedAt among those with no pending question. If every agent is waiting, the
     * first-inserted one goes instead. Example: with 24 agents all waiting, a new id removes the
     * first key.
     */
    public final DeviceState agent(long now, String who) {
        String id = TextUtil.clip(40, who == null || who.isEmpty() ? "agent" : who);
        DeviceState s = agents.get(id);
        if (s == null) {
            if (agents.size() >= 24) {
                // evict the longest idle agent that is not waiting for an answer, else the oldest entry
                Object quiet = null; long oldest = Long.MAX_VALUE;
                for (DeviceState d : agents.values()) {
                    if (d.mode.isEmpty() && d.updatedAt < oldest) { oldest = d.updatedAt; quiet = d.id; }
                }
                agents.remove(quiet != null ? quiet : agents.keySet().iterator().next());
            }
            s = new DeviceState(now, id); agents.put(id, s);
        }
        return s;
    }

    /**
     * A non-empty text that differs from the current one replaces it, with newlines turned into
     * spaces and clipped to 120; this resets createdAt and logs a status event. progress is
     * clamped to -1..100, so 150 becomes 100 and a non-number becomes -1. A JSON null preview
     * clears it, and any other value goes through sanitizePreview and may also end up null.
     * updatedAt moves on every call.
     */
    public final synchronized JSONObject updateStatus(long now, String aid, JSONObject params) throws JSONException {
        DeviceState s = agent(now, aid);
        String say = TextUtil.clip(120, params.optString("text", "").replace('\n', ' '));
        if (!say.isEmpty() && !say.equals(s.name)) {
            s.name = say; s.createdAt = now;
            events.addLast(new JSONObject().put("seq", ++seq).put("at", now)
                    .put("agent", s.id).put("kind", "status").put("text", say));
            while (events.size() > 300) events.removeFirst();
        }
        if (params.has("progress")) s.port = Math.max(-1, Math.min(100, params.optInt("progress", -1)));
        if (params.has("preview")) s.state = JSONObject.NULL.equals(params.opt("preview"))
                ? null : sanitizePreview(params.optJSONObject("preview"));
        s.updatedAt = now;
        notifyObservers();
        return toJson(s);
    }

    /**
     * Clears the question of the first agent whose mode equals qid and logs an answer event for
     * it; an empty or unknown qid matches nothing, so no event is logged and no observer runs.
     */
    public final synchronized void answerWaiting(String qid, String text, long now) {
        for (DeviceState d : agents.values()) {
            if (!d.mode.isEmpty() && d.mode.equals(qid)) {
                d.mode = ""; d.accent = ""; addEvent(now, d.id, "answer", text); return;
            }
        }
    }

    /**
     * listener is read once into a local so a concurrent change cannot null it between the check
     * and run; the copy-on-write list lets observers be added or removed while this loop runs.
     */
    public final void notifyObservers() {
        Runnable l = listener;
        if (l != null) l.run();
        for (Runnable o : observers) o.run();
    }

    /**
     * Text is clipped to 200 and agent to 40 characters. Observers run even if building the event
     * threw.
     */
    public final synchronized void addEvent(long now, String agent, String kind, String text) {
        try {
            events.addLast(new JSONObject().put("seq", ++seq).put("at", now)
                    .put("agent", TextUtil.clip(40, agent)).put("kind", kind)
                    .put("text", TextUtil.clip(200, text)));
            while (events.size() > 300) events.removeFirst();
            // Marks the agent active, creating it through agent() if unknown, which can evict
            // another agent.
            agent(now, agent).updatedAt = now;
        } catch (JSONException e) { }
        notifyObservers();
    }

    /**
     * The preview is returned only while the agent was updated less than 600000 ms (ten minutes)
     * ago; at exactly ten minutes it is already null.
     */
    public final synchronized JSONObject preview(long now, String aid) {
        DeviceState s = agents.get(TextUtil.clip(40, aid));
        return s == null || s.state == null || now - s.updatedAt >= 600_000
                ? null : s.state;
    }

    /**
     * Agents with no pending question that have been idle more than six hours are removed from the
     * map while being listed, so every snapshot also prunes the board. Waiting agents are kept
     * however old.
     */
    public final synchronized JSONObject snapshot(int sinceSeq, long now) throws JSONException {
        JSONArray a = new JSONArray();
        for (Iterator<DeviceState> it = agents.values().iterator(); it.hasNext();) {
            DeviceState d = it.next();
            if (d.mode.isEmpty() && now - d.updatedAt > 6L * 3_600_000) { it.remove(); continue; }
            a.put(toJson(d));
        }
        JSONArray e = new JSONArray();
        // The loop takes the last sinceSeq events in order: with 300 events and sinceSeq 5 it
        // copies indices 295 to 299, and a value at or below zero copies none.
        ArrayList<JSONObject> all = new ArrayList<>(events);
        for (int i = Math.max(0, all.size() - sinceSeq); i < all.size(); i++) e.put(all.get(i));
        return new JSONObject().put("agents", a).put("events", e).put("now", now);
    }

}
