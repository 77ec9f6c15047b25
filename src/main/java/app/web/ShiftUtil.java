/*
 * Reads and updates the shift record under the shift key of a JSON root: active flag, start and
 * until times, tasks, a diary log and a queue. endShift and addLogEntry change that record and
 * report failures as ShiftException with an HTTP status. stateJson and shiftView summarize it for
 * clients. Helpers parse times given as epoch millis or HH:mm, trim multi-line text by characters
 * and lines, and test addresses against carrier-grade NAT ranges. None of these methods
 * synchronizes on the root.
 */
package app.web;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ShiftUtil {
    /**
     * addLogEntry rejects any other level, while stateJson counts every level besides ok and fail
     * as info.
     */
    public static final String[] LEVELS = { "ok", "fail", "info" };

    public static volatile boolean enabled;

    /**
     * Returns epoch milliseconds, or -1 when v fits no form. A Number is taken as is, and a string
     * of 12 to 14 digits is parsed as millis. H:mm or HH:mm in zone moves to its next occurrence
     * strictly after now. Example: at 22:30, 07:15 gives tomorrow 07:15 and 23:00 gives today; a
     * time equal to now also moves to tomorrow.
     */
    public static long parseTime(Object v, long now, TimeZone zone) {
        if (v instanceof Number) return ((Number) v).longValue();
        String s = v == null ? "" : String.valueOf(v).trim();
        if (s.matches("\\d{12,14}")) return Long.parseLong(s);
        Matcher hhmm = Pattern
                .compile("([01]?\\d|2[0-3]):([0-5]\\d)").matcher(s);
        if (!hhmm.matches()) return -1;
        // next occurrence of HH:mm after now
        Calendar c = Calendar.getInstance(zone); c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.group(1)));
        c.set(Calendar.MINUTE, Integer.parseInt(hhmm.group(2)));
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= now) c.add(Calendar.DATE, 1);
        return c.getTimeInMillis();
    }

    /**
     * Only the active flag is checked, so a shift past until but still flagged active can be
     * ended; a missing or inactive shift gives 409. The returned state reads ended because
     * isRunning needs active.
     */
    public static JSONObject endShift(JSONObject root, long now) throws ShiftException, JSONException {
        JSONObject s = root.optJSONObject("shift");
        if (s == null || !s.optBoolean("active"))
            throw new ShiftException("no_shift", HttpURLConnection.HTTP_CONFLICT, "no shift is running");
        s.put("active", false).put("endedAt", now);
        return stateJson(root, now);
    }

    /**
     * Linear search of the shift queue; null when there is no shift, no queue, a null id or no
     * match.
     */
    public static JSONObject findQueued(String id, JSONObject root) {
        JSONObject s = root.optJSONObject("shift");
        JSONArray q = s == null ? null : s.optJSONArray("queue");
        if (q == null || id == null) return null;
        for (int i = 0; i < q.length(); i++)
            if (id.equals(q.optJSONObject(i).optString("id"))) return q.optJSONObject(i);
        return null;
    }

    /**
     * Adds the full log and queue arrays, each empty when absent, to the stateJson summary;
     * without a shift object the view is just state none.
     */
    public static JSONObject shiftView(JSONObject root, long now) throws JSONException {
        JSONObject v = stateJson(root, now);
        JSONObject s = root.optJSONObject("shift");
        if (s != null) {
            v.put("log", s.optJSONArray("log") != null ? s.optJSONArray("log") : new JSONArray());
            v.put("queue", s.optJSONArray("queue") != null ? s.optJSONArray("queue") : new JSONArray());
        }
        return v;
    }

    // 100.64.0.0/10, fd7a:115c:a1e0::/48 and ::ffff:100.64.0.0/106
    public static boolean isCarrierNat(InetAddress a) {
        if (a == null) return false;
        byte[] b = a.getAddress();
        if (b.length == 4) return (b[0] & 255) == 100 && (b[1] & 192) == 64;
        if (b.length == 16) {
            if ((b[0] & 255) == 0xfd && (b[1] & 255) == 0x7a && (b[2] & 255) == 0x11
                    && (b[3] & 255) == 0x5c && (b[4] & 255) == 0xa1 && (b[5] & 255) == 0xe0) return true;
            // An IPv4-mapped address has ten zero bytes and then two 255 bytes, after which the
            // same two-bit test runs on the embedded IPv4 address.
            for (int i = 0; i < 10; i++) if (b[i] != 0) return false;
            return (b[10] & 255) == 255 && (b[11] & 255) == 255 && (b[12] & 255) == 100
                    && (b[13] & 192) == 64;
        }
        return false;
    }

    /**
     * Appends a diary entry while isOpen allows it, which includes the two hours after until but
     * not a shift already ended with endShift. level defaults to info, and text is required and
     * clipped to 200. detail keeps up to 80 lines and 4000 characters and is left out when empty.
     * task, when present, must index the tasks array. Returns the stored entry.
     */
    public static JSONObject addLogEntry(JSONObject root, String by,
                                               JSONObject in, long now) throws ShiftException, JSONException {
        JSONObject s = root.optJSONObject("shift");
        if (!isOpen(s, now))
            throw new ShiftException("no_shift", HttpURLConnection.HTTP_CONFLICT, "no shift is running: the diary is closed");
        String level = in.optString("level", "info");
        if (!Arrays.asList(LEVELS).contains(level))
            throw new ShiftException("bad_level", HttpURLConnection.HTTP_BAD_REQUEST, "ok, fail or info");
        String text = TextUtil.clip(200, in.optString("text", ""));
        if (text.isEmpty())
            throw new ShiftException("bad_text", HttpURLConnection.HTTP_BAD_REQUEST, "text: 1 to 200 characters");
        JSONObject e = new JSONObject().put("at", now).put("agent", TextUtil.clip(40, by))
                .put("level", level).put("text", text);
        String detail = clipLines(4000, 80, in.optString("detail", ""));
        if (!detail.isEmpty()) e.put("detail", detail);
        if (in.has("task")) {
            // A task that isn't a number reads as -1 and so fails the range check.
            int t = in.optInt("task", -1);
            if (t < 0 || t >= s.getJSONArray("tasks").length())
                throw new ShiftException("bad_task", HttpURLConnection.HTTP_BAD_REQUEST, "task: an index of tasks[]");
            e.put("task", t);
        }
        JSONArray log = s.getJSONArray("log");
        // Only the newest 200 entries are kept; the oldest goes from index 0.
        log.put(e);
        while (log.length() > 200) log.remove(0);
        return e;
    }

    /**
     * Limits text to maxLines lines and maxChars characters, counting newline separators toward
     * the limit. CRLF becomes LF first, and the split keeps trailing empty lines, though the final
     * trim drops outer whitespace. Each line is clipped to the budget left, and no line is added
     * once the output reaches maxChars. Example: maxChars 10 with lines abcdef and ghijkl gives 6
     * characters, a newline, then ghijkl clipped to 3.
     */
    public static String clipLines(int maxChars, int maxLines, String s) {
        String[] lines = String.valueOf(s).replace("\r\n", "\n").split("\n", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.length && i < maxLines && out.length() < maxChars; i++) {
            if (i > 0) out.append('\n');
            out.append(TextUtil.clip(maxChars - out.length(), lines[i]));
        }
        return out.toString().trim();
    }

    /**
     * True only while the shift is flagged active and now is before until.
     */
    public static boolean isRunning(JSONObject root, long now) {
        JSONObject s = root.optJSONObject("shift");
        return s != null && s.optBoolean("active") && now < s.optLong("until");
    }

    /**
     * Gives state none when there is no shift or startedAt is 0. Otherwise it gives running or
     * ended with start, until, wake, by and tasks. counts tallies log levels and pending queue
     * entries. Example: levels ok, fail and warn give ok 1, fail 1 and info 1. endedAt appears
     * only when the shift has it.
     */
    public static JSONObject stateJson(JSONObject root, long now) throws JSONException {
        JSONObject s = root.optJSONObject("shift");
        JSONObject o = new JSONObject();
        if (s == null || s.optLong("startedAt") == 0) return o.put("state", "none");
        o.put("state", isRunning(root, now) ? "running" : "ended")
                .put("startedAt", s.optLong("startedAt")).put("until", s.optLong("until"))
                .put("wake", s.optLong("wake")).put("by", s.optString("by"))
                .put("tasks", s.optJSONArray("tasks"));
        JSONArray log = s.optJSONArray("log");
        JSONArray queue = s.optJSONArray("queue");
        int ok = 0, fail = 0, info = 0, waiting = 0;
        for (int i = 0; log != null && i < log.length(); i++) {
            String l = log.optJSONObject(i).optString("level");
            if ("ok".equals(l)) ok++; else if ("fail".equals(l)) fail++; else info++;
        }
        for (int i = 0; queue != null && i < queue.length(); i++)
            if ("pending".equals(queue.optJSONObject(i).optString("state"))) waiting++;
        o.put("counts", new JSONObject().put("ok", ok).put("fail", fail)
                .put("info", info).put("waiting", waiting));
        if (s.has("endedAt")) o.put("endedAt", s.optLong("endedAt"));
        return o;
    }

    // the diary stays open for two hours past the shift's end
    public static boolean isOpen(JSONObject root, long now) {
        // The argument is the shift object, as addLogEntry passes it, not the document root.
        // Example: with until at 18:00 the diary stays open until just before 20:00 as long as the
        // shift is still active.
        return root != null && root.optLong("startedAt") != 0 && root.optBoolean("active")
                && now < root.optLong("until") + 2 * 3600_000;
    }
}
