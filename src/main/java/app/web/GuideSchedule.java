package app.web;

import app.config.Utils;
import app.ui.KeyComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EPG/agenda model: agent-owned programmes live in the config's guide
 * object; this class maps them for the browser UI. The night shift and a
 * pending briefing are not stored there - they are computed fresh here.
 */
public abstract class GuideSchedule {

    public static final List VALID_STATES = Arrays.asList("scheduled", "on_air", "done", "failed", "cancelled");

    /**
     * Returns the found-or-created guide object of the config, with a seq
     * counter and a programmes array (idempotent).
     */
    public static JSONObject ensureGuide(JSONObject config) throws JSONException {
        // Only a missing programmes array is repaired; an existing guide without seq gets no seq.
        JSONObject guide = config.optJSONObject("guide");
        if (guide == null) {
            guide = new JSONObject().put("seq", 0).put("programmes", new JSONArray());
            config.put("guide", guide);
        }
        if (guide.optJSONArray("programmes") == null) {
            guide.put("programmes", new JSONArray());
        }
        return guide;
    }

    /**
     * Merged agenda: the agent's guide programmes plus the night shift and a
     * pending briefing. Items that ended more than 6 hours ago are left out;
     * each remaining item is marked "past", "on_air" or "next".
     */
    public static JSONArray agendaFor(JSONObject config, long now) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        JSONObject guide = config.optJSONObject("guide");
        JSONArray programmes = guide == null ? null : guide.optJSONArray("programmes");
        for (int i = 0; programmes != null && i < programmes.length(); i++) {
            // The toString round-trip copies each programme, so adding "kind" leaves the config
            // untouched.
            items.add(new JSONObject(programmes.getJSONObject(i).toString())
                    .put("kind", "agent"));
        }
        JSONObject shift = ShiftUtil.stateJson(config, now);
        // The shift appears only when its state is not "none".
        if (!"none".equals(shift.optString("state"))) {
            JSONArray tasks = shift.optJSONArray("tasks");
            // A shift that ended early ends at the earlier of until and endedAt.
            long end = shift.has("endedAt")
                    ? Math.min(shift.optLong("until"), shift.optLong("endedAt"))
                    : shift.optLong("until");
            items.add(Utils.pairJson(
                    "id", "shift", "kind", "shift")
                    .put("agent", shift.optString("by"))
                    .put("title", "Night shift")
                    .put("detail", (tasks == null ? 0 : tasks.length()) + " tasks")
                    .put("start", shift.optLong("startedAt"))
                    .put("end", Math.max(end, shift.optLong("startedAt") + 60_000))
                    .put("state", "running".equals(shift.optString("state")) ? "on_air" : "done"));
        }
        JSONObject briefing = config.optJSONObject("briefing");
        // Requires a positive wake. The slot lasts 15 * 60000 = 900000 ms.
        if (briefing != null && briefing.optLong("wake") > 0) {
            items.add(Utils.pairJson(
                    "id", "briefing", "kind", "briefing")
                    .put("agent", briefing.optString("by"))
                    .put("title", briefing.optString("title"))
                    .put("detail", "")
                    .put("start", briefing.optLong("wake"))
                    .put("end", briefing.optLong("wake") + 15 * 60_000L)
                    .put("state", briefing.optBoolean("shown") ? "done" : "scheduled"));
        }
        items.sort(new KeyComparator(12));
        JSONArray result = new JSONArray();
        for (JSONObject item : items) {
            // 6 * 3600000 = 21600000 ms. An item that ended exactly 6 hours ago is still kept.
            if (now - item.optLong("end") > 6 * 3600_000L) {
                continue;
            }
            String state = item.optString("state");
            // Terminal states count as past even before their end time.
            boolean over = "done".equals(state) || "failed".equals(state)
                    || "cancelled".equals(state) || item.optLong("end") <= now;
            // An item whose start has passed shows as on_air even if its state is still
            // "scheduled".
            boolean onAir = !over && ("on_air".equals(state) || item.optLong("start") <= now);
            item.put("now", over ? "past" : onAir ? "on_air" : "next");
            result.put(item);
        }
        return result;
    }
}
