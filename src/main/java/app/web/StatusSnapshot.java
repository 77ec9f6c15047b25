package app.web;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The at-a-glance agent status box: field normalisation and the
 * "still running" clock.
 *
 * <p>A malformed envelope never throws: unknown states fall back to "idle"
 * (steps to "ok"), over-long text is clipped, at most {@link #AGENT_CAP}
 * agents are kept, and each agent's steps list keeps the newest
 * {@link #STEP_CAP}. {@link #liveElapsed} adds the time since the snapshot
 * was received, so a running task's clock keeps ticking between updates.
 */
public final class StatusSnapshot
{
    static final int AGENT_CAP = 8;
    static final int STEP_CAP = 8;
    public static final HashSet<String> AGENT_STATES = new HashSet<>(Arrays.asList(
            "thinking", "running", "waiting", "idle", "done", "error"));
    public static final HashSet<String> STEP_STATES = new HashSet<>(Arrays.asList(
            "running", "ok", "error"));

    public boolean enabled;  // defaults to true when the envelope omits it
    public final ArrayList<Agent> agents = new ArrayList<>();
    public String updatedAt;        // the snapshot's "at" stamp
    public long receivedAt;         // "rx": when the snapshot was received (ms)

    /**
     * An ISO-8601 UTC stamp ("yyyy-MM-ddTHH:mm:ss", optional fraction,
     * optional trailing Z) as epoch ms; -1 when missing or unparsable.
     * java.time on API 26+, a UTC-pinned SimpleDateFormat below.
     */
    public static long parseTimestamp(String iso)
    {
        // A full stamp without fraction or Z is 19 characters, so anything shorter cannot parse.
        if (iso == null || iso.length() < 19) return -1;
        try {
            // The Z is dropped and the rest is read as UTC, so a stamp without Z is taken as UTC
            // too.
            String s = iso.endsWith("Z") ? iso.substring(0, iso.length() - 1) : iso;
            int dot = s.indexOf('.');
            // A dot at index 0, or no dot at all, means there is no fraction.
            String fraction = dot <= 0 ? "" : s.substring(dot + 1);
            String datePart = dot <= 0 ? s : s.substring(0, dot);
            long millis;
            if (Build.VERSION.SDK_INT >= 26) {
                millis = LocalDateTime.parse(datePart)
                        .toInstant(ZoneOffset.UTC).toEpochMilli();
            } else {
                TimeZone utc = TimeZone.getTimeZone("UTC");
                SimpleDateFormat fmt =
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                fmt.setTimeZone(utc);
                // Strict parsing rejects a month 13 instead of rolling it into the next year.
                fmt.setLenient(false);
                Date parsed = fmt.parse(datePart);
                if (parsed == null) return -1;
                millis = parsed.getTime();
            }
            if (!fraction.isEmpty()) {
                // The fraction is padded or cut to milliseconds: ".5" adds 500 and ".123456" adds
                // 123. Non-digits throw and give -1.
                String ms = (fraction + "000").substring(0, 3);
                millis += Long.parseLong(ms);
            }
            return millis;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Every field normalised; agents/steps clipped. Never throws. */
    public static StatusSnapshot fromJson(JSONObject env)
    {
        StatusSnapshot s = new StatusSnapshot();
        if (env == null) return s;
        s.enabled = env.optBoolean("enabled", true);
        s.updatedAt = string(env, "at", 40);
        // A negative or missing rx becomes 0, which liveElapsed treats as unknown.
        s.receivedAt = Math.max(0, env.optLong("rx", 0));
        JSONArray agents = env.optJSONArray("agents");
        for (int i = 0; agents != null && i < agents.length(); i++) {
            // Only kept agents count toward the cap, so skipped entries do not use it up.
            if (s.agents.size() >= AGENT_CAP) break;
            JSONObject a = agents.optJSONObject(i);
            if (a == null) continue;
            Agent out = new Agent();
            out.id = string(a, "id", 128);
            if (out.id.isEmpty()) continue; // no id, no row
            out.agent = string(a, "agent", 32);
            out.agentName = string(a, "agentName", 40);
            if (out.agentName.isEmpty())
                out.agentName = out.agent.isEmpty() ? "agent" : out.agent;
            out.project = string(a, "project", 40);
            out.title = string(a, "title", 80);
            out.status = string(a, "status", 16);
            if (!AGENT_STATES.contains(out.status)) out.status = "idle";
            out.step = string(a, "step", 72);
            out.question = string(a, "question", 160);
            out.since = string(a, "since", 40);
            double elapsed = a.optDouble("elapsed", 0);
            // NaN, negative values and values above 1e8 s (about three years) read as 0.
            if (Double.isNaN(elapsed) || elapsed < 0 || elapsed > 1e8) elapsed = 0;
            out.elapsed = elapsed;
            // A waiting agent always needs input, whatever the flag says.
            out.needsInput = a.optBoolean("needsInput", false)
                    || "waiting".equals(out.status);
            out.canAsk = a.optBoolean("canAsk", false);
            JSONArray steps = a.optJSONArray("steps");
            for (int j = 0; steps != null && j < steps.length(); j++) {
                JSONObject stp = steps.optJSONObject(j);
                if (stp == null) continue;
                SessionRecord rec = new SessionRecord();
                // Steps reuse SessionRecord: id holds the step's at, device its text and scope its
                // status.
                rec.id = string(stp, "at", 40);
                rec.device = string(stp, "text", 72);
                rec.scope = string(stp, "status", 16);
                if (!STEP_STATES.contains(rec.scope)) rec.scope = "ok";
                // Steps without text are dropped, after their status has been normalised.
                if (!rec.device.isEmpty()) out.steps.add(rec);
            }
            while (out.steps.size() > STEP_CAP) out.steps.remove(0); // newest kept
            s.agents.add(out);
        }
        return s;
    }

    public static String string(JSONObject o, String key, int cap)
    {
        Object v = o.opt(key);
        // Missing or non-string values give "", never null, so callers can test isEmpty directly.
        return v instanceof String ? TextUtil.clip(cap, (String) v) : "";
    }

    /** True while any agent is in a state other than done, idle or error. */
    public final boolean hasActive()
    {
        for (Agent a : agents) {
            if (!"done".equals(a.status) && !"idle".equals(a.status)
                    && !"error".equals(a.status)) return true;
        }
        return false;
    }

    /** Seconds the task has run: the reported elapsed plus the time since
        the snapshot was received. Finished tasks (done, idle, error) stay
        at the reported value. */
    public final long liveElapsed(Agent a, long nowMs)
    {
        // Fractional seconds are truncated.
        long base = (long) a.elapsed;
        if ("done".equals(a.status) || "idle".equals(a.status)
                || "error".equals(a.status)) return base;
        // With no receive time, or a clock behind it, nothing is added. Elapsed 30 received 5 000
        // ms ago gives 35.
        return receivedAt > 0 && nowMs > receivedAt
                ? base + (nowMs - receivedAt) / 1000 : base;
    }

    /** 90 -> "1m", 7200 -> "2h" -- a compact clock. */
    public static String formatDuration(long seconds)
    {
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return (seconds / 60) + "m";
        // Hours are shown up to 47 h, so 40 h reads "40h"; from 48 h it shows days, so 180000
        // gives "2d".
        if (seconds < 172800) return (seconds / 3600) + "h";
        return (seconds / 86400) + "d";
    }
}
