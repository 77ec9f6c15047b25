/*
 * Carries one agent's request and dispatches it through one of two methods. run uses the mode to
 * start a shift (0), append a log entry (1) or queue a decision for the owner (any other mode).
 * perform adds a widget to the home layout. run writes the "shift" object in home, and the
 * decision path needs a shift that ShiftUtil reports as open. The two constructors differ only in
 * argument order.
 */
package app.web;

import app.ui.BotReply;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shift operations for a calling agent, selected by mode, and adding a widget on the caller's behalf. */
public final class ShiftCommand
        implements TimedAction, ArrayAction {

    public ShiftCommand(BotReply caller, JSONObject input, int mode) {
        this.mode=mode; this.caller=caller; this.config=input; }

    public final int mode;
    public final JSONObject config;
    public final BotReply caller;

        @Override public JSONObject run(JSONObject home, long now)
                throws ShiftException, org.json.JSONException {
            switch(mode) {
            case 0: { // start a shift
            // Times are parsed in the JVM's default time zone, and now is in milliseconds,
            // matching the hour windows below.
            String me = caller.appId; TimeZone tz = TimeZone.getDefault();
            if(ShiftUtil.isRunning(home, now) && !config.optBoolean("replace"))
                throw new ShiftException("running", 409, "a shift is running; end it or pass replace:true");
            JSONArray tasks = config.optJSONArray("tasks");
            if(tasks == null || tasks.length() == 0 )
                throw new ShiftException("bad_tasks", 400, "tasks: 1 to 20 lines");
            if(tasks.length() > 20)
                throw new ShiftException("too_many", 400, "20 tasks");
            JSONArray clean = new JSONArray();
            // Each task may be an object with a text field or a plain value. Text is clipped to
            // 200 characters and empty results are skipped, so 20 blank entries fail with
            // bad_tasks.
            for(int i = 0; i < tasks.length(); i++) {
                String t = TextUtil.clip(200, tasks.opt(i) instanceof JSONObject
                    ? ((JSONObject) tasks.opt(i)).optString("text") : tasks.optString(i, ""));
                if(!t.isEmpty())
                    clean.put(new JSONObject().put("text", t));
            }
            if(clean.length() == 0)
                throw new ShiftException("bad_tasks", 400, "tasks: text");
            long until = ShiftUtil.parseTime(config.opt("until"), now, tz);
            // until must lie strictly after now and at most 16 hours (57,600,000 ms) ahead. wake
            // is optional: it stays 0 when absent or JSON null, and otherwise must fall within a
            // 24-hour window.
            if(until <= now || until - now > 16L * 3600000L)
                throw new ShiftException("bad_until", 400, "until: \"07:00\" or epoch ms, within 16 hours");
            long wake = 0 ;
            if(config.has("wake") && !JSONObject.NULL.equals(config.opt("wake"))) {
                wake = ShiftUtil.parseTime(config.opt("wake"), now, tz);
                if(wake <= now || wake - now > 24L * 3600000L)
                    throw new ShiftException("bad_wake", 400, "wake: \"07:30\" or epoch ms, within 24 hours");
            }
            JSONObject shift = new JSONObject().put("active", true).put("startedAt", now)
                .put("until", until).put("wake", wake).put("by", TextUtil.clip(40, me))
                .put("tasks", clean).put("log", new JSONArray())
                .put("queue", new JSONArray()).put("seq", 0);
            // The new shift replaces any previous one wholesale, including its log, queue and seq,
            // which is why a running shift requires replace:true.
            home.put("shift", shift); return ShiftUtil.stateJson(home, now);
            }

            case 1: { // add a log entry
            String me = caller.appId; return ShiftUtil.addLogEntry(home, me, config, now);
            }

            default: { // queue a decision
            String me = caller.appId;
            JSONObject shift = home.optJSONObject("shift");
            if(!ShiftUtil.isOpen(shift, now))
                throw new ShiftException("no_shift", 409, "no shift is running: ask the owner directly");
            String title = TextUtil.clip(120, config.optString("title", ""));
            if(title.isEmpty())
                throw new ShiftException("bad_title", 400, "title: 1 to 120 characters");
            JSONArray queue = shift.getJSONArray("queue");
            // Only entries whose state is "pending" count toward the limit of 50.
            int pending = 0;
            for(int i = 0; i < queue.length(); i++)
                if("pending".equals(queue.getJSONObject(i).optString("state")))
                    pending++;
            if(pending >= 50)
                throw new ShiftException("too_many", 409, "50 decisions are already waiting");
            // seq is bumped and stored on the shift before the item is built, so if the stored seq
            // is 4, the new item's id is q5.
            int seq = shift.optInt("seq") + 1; shift.put("seq", seq);
            JSONObject item = new JSONObject().put("id", "q" + seq).put("at", now)
                .put("agent", TextUtil.clip(40, me)).put("title", title).put("state", "pending");
            String detail = ShiftUtil.clipLines(8000, 200, config.optString("detail", ""));
            if(!detail.isEmpty()) item.put("detail", detail);
            String risk = TextUtil.clip(80, config.optString("risk", ""));
            if(!risk.isEmpty()) item.put("risk", risk);
            queue.put(item); return item;
            }
            }
        }

        @Override public JSONObject perform(JSONObject home, JSONArray widgets)
                throws PageException, org.json.JSONException {
            // Reparsing from text gives a separate copy, so resolving "page" below never alters
            // the caller's config.
            JSONObject input = new JSONObject(config.toString());
            if (input.has("page")) {
                input.put("page", PageLayout.resolveOrCreatePage(home,
                    input.opt("page"), input.optBoolean("strict"),
                    AgentApiServer.nowSeconds()));
            }
            // PC callers are recorded as "pc", and others as "app:" followed by their app id.
            String writer = caller.pc ? "pc" : ("app:" + caller.appId);
            JSONObject body = WidgetValidator.addWidget(AgentApiServer.nowSeconds(),
                writer, widgets, input);
            // The entry of the body's page, defaulting to page 1, gets a fresh touched time in
            // seconds.
            int targetPage = body.optInt("page", 1);
            long touchedAt = AgentApiServer.nowSeconds();
            JSONObject entry = PageLayout.findPageEntry(targetPage, home);
            if (entry != null) entry.put("touched", touchedAt);
            return body;
        }

    public ShiftCommand(JSONObject input, BotReply caller, int mode) {
        this.mode=mode; this.config=input; this.caller=caller; }
}
