/*
 * Applies one of three edits to a JSON state document: adding a programme to the guide's list,
 * changing an existing programme's state and detail, or writing the single briefing object. The
 * mode set at construction picks the branch in apply2; the constructor that takes outputs first
 * always builds a state edit. Each branch checks its arguments, throws a DebateException with a
 * code and a status such as 400 on bad input, changes the document in place, and leaves the
 * created or edited object in outputs[0]. Programmes live in the object returned by
 * GuideSchedule.ensureGuide, whose "seq" counter names new programmes.
 */
package app.web;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A guide edit applied to the saved state: an agent books a programme
        into the guide, edits a programme's state (on_air / done / failed /
        cancelled), or sets THE morning briefing (one slot; re-saving
        replaces it). */
public final class ScheduleCommand implements JsonPatch {
        public final int mode; // 0 = new, 1 = state edit, other = briefing set
        public final JSONObject args;
        /**
         * Stored as the agent name on new programmes and briefings, but in a state edit it is
         * matched against a programme's "id" and echoed in the 404 message.
         */
        public final String id;
        /**
         * Reference time in epoch ms for every window check, the pruning age and the stored "at"
         * stamps; apply2 never reads the clock itself.
         */
        public final long now;
        /**
         * apply2 writes its result into element 0, so the caller must pass an array of at least
         * one slot and read it back afterwards.
         */
        public final JSONObject[] outputs;

        /**
         * Fixes mode at 1, so this form always builds a state edit.
         */
        public ScheduleCommand(JSONObject[] outputs,
                String id, JSONObject args, long now) {
            this.mode = 1;
            this.outputs = outputs;
            this.id = id; this.args = args; this.now = now;
        }

        /**
         * The mode argument selects the branch: 0 adds a programme, 1 edits a state, and any other
         * value sets the briefing.
         */
        public ScheduleCommand(int mode, long now,
                String id, JSONObject args, JSONObject[] outputs) {
            this.mode = mode;
            this.outputs = outputs;
            this.id = id; this.args = args; this.now = now;
        }

        @Override
        public final void apply2(JSONObject doc)
                throws DebateException, JSONException {
            JSONObject state = doc;
            JSONObject[] out = outputs;
            String agent = id;
            long now = this.now;
            JSONObject args = this.args;
            if (mode == 0) {
                TimeZone tz = TimeZone.getDefault();
                String title = TextUtil.clip(60, args.optString("title", ""));
                if (title.isEmpty())
                    throw new DebateException("bad_title", 400,
                        "title: 1 to 60 characters");
                // Without "start" the programme begins now; the check below accepts from 12 hours
                // before now to 48 hours after, and rejects any negative value.
                long start = args.has("start")
                    ? ShiftUtil.parseTime(args.opt("start"), now, tz) : now;
                if (start < 0 || start < now - 43_200_000L || start > now + 172_800_000L)
                    throw new DebateException("bad_start", 400,
                        "start: \"23:30\" or epoch ms, within 48 hours");
                // End is parsed with start as its reference rather than now, and defaults to one
                // hour after start, so a start of 20:00 with no end gives 21:00.
                long end = args.has("end")
                    ? ShiftUtil.parseTime(args.opt("end"), start, tz)
                    : start + 3_600_000L;
                if (end <= start || end - start > 16 * 3_600_000L)
                    throw new DebateException("bad_end", 400,
                        "end: after start, 16 hours at most");

                JSONObject guide = GuideSchedule.ensureGuide(state);
                JSONArray programmes = guide.getJSONArray("programmes");
                JSONArray keep = new JSONArray();

                // Drop programmes that ended a day or more ago.
                for (int i = 0; i < programmes.length(); i++) {
                    JSONObject p = programmes.getJSONObject(i);
                    // A programme with no "end" reads as 0, so it always counts as older than a
                    // day and is dropped.
                    if (now - p.optLong("end") < 86_400_000L)
                        keep.put(p);
                }
                guide.put("programmes", keep);
                JSONArray cur = guide.getJSONArray("programmes");
                // The cap is checked after pruning, so only programmes that ended within the last
                // day count toward the 50.
                if (cur.length() >= 50)
                    throw new DebateException("full", 409,
                        "50 programmes");

                // The counter only grows and is kept even when its programmes are pruned, so ids
                // are never reused; a guide with no "seq" starts at "p1".
                int seq = guide.optInt("seq") + 1;
                guide.put("seq", seq);
                JSONObject programme = new JSONObject()
                    .put("id", "p" + seq)
                    .put("agent", TextUtil.clip(40, agent))
                    .put("title", title)
                    .put("detail", ShiftUtil.clipLines(300, 6,
                        args.optString("detail", "")))
                    .put("start", start)
                    .put("end", end)
                    .put("state", "scheduled")
                    .put("at", now);
                cur.put(programme);
                out[0] = programme;
                return;
            }

            if (mode == 1) {
                JSONArray programmes = GuideSchedule.ensureGuide(state).getJSONArray("programmes");
                for (int i = 0; i < programmes.length(); i++) {
                    JSONObject p = programmes.getJSONObject(i);
                    // Matches on the programme's own "id", not on its agent field.
                    if (!agent.equals(p.optString("id"))) continue;
                    // When "state" is absent the current state is kept, so a detail-only edit
                    // still passes the state check.
                    String nextState = args.optString("state",
                        p.optString("state"));
                    if (!GuideSchedule.VALID_STATES.contains(nextState))
                        throw new DebateException("bad_state", 400,
                            "state: one of " + GuideSchedule.VALID_STATES);
                    p.put("state", nextState);
                    if (args.has("detail"))
                        p.put("detail", ShiftUtil.clipLines(300, 6,
                            args.optString("detail", "")));
                    // A finished programme's end is pulled back to now, but to no earlier than one
                    // minute after start, and is never pushed later; with 10:00 to 11:00, done at
                    // 10:20 gives 10:20, done at 10:00:30 gives 10:01, and done at 12:00 keeps
                    // 11:00.
                    if ("done".equals(nextState) || "failed".equals(nextState)
                            || "cancelled".equals(nextState))
                        p.put("end", Math.min(p.optLong("end"),
                            Math.max(now, p.optLong("start") + 60_000L)));
                    // Going on air early moves a future start back to now, so the programme shows
                    // as already running.
                    if ("on_air".equals(nextState) && p.optLong("start") > now)
                        p.put("start", now);
                    out[0] = p;
                    return;
                }
                // Reached only when no programme id matched.
                throw new DebateException("no_such_programme", 404, agent);
            }

            TimeZone tz = TimeZone.getDefault();
            String title = TextUtil.clip(60, args.optString("title", "Morning briefing"));
            JSONArray sections = args.optJSONArray("sections");
            JSONArray outSections = new JSONArray();
            // A briefing needs between one and eight sections; a missing or empty list fails
            // before any section is read.
            if (sections == null || sections.length() == 0)
                throw new DebateException("bad_sections", 400,
                    "sections: 1 to 8 {title, lines[]}");
            if (sections.length() > 8)
                throw new DebateException("too_many", 400, "8 sections");

            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                if (section == null)
                    throw new DebateException("bad_sections", 400,
                        "sections: objects");
                JSONArray inLines = section.optJSONArray("lines");
                JSONArray outLines = new JSONArray();

                // Only the first eight input lines are read, and lines that clip to empty are
                // dropped, so ten lines with two blanks among the first eight keep six.
                for (int j = 0; inLines != null && j < inLines.length() && j < 8; j++) {
                    String line = TextUtil.clip(120, inLines.optString(j, ""));
                    if (!line.isEmpty()) outLines.put(line);
                }

                String sectionTitle = TextUtil.clip(40, section.optString("title", ""));
                // Rejects the whole briefing if any one section lacks a title or has no non-empty
                // line.
                if (sectionTitle.isEmpty() || outLines.length() == 0)
                    throw new DebateException("bad_sections", 400,
                        "every section needs a title and lines");
                outSections.put(new JSONObject().put("title", sectionTitle).put("lines", outLines));
            }

            long wake = 0;
            // A missing or explicit null "wake" leaves 0, meaning no wake time.
            if (args.has("wake") && !JSONObject.NULL.equals(args.opt("wake"))) {
                wake = ShiftUtil.parseTime(args.opt("wake"), now, tz);
                // A wake time must lie strictly after now and no more than 24 hours ahead.
                if (wake <= now || wake - now > 86_400_000L)
                    throw new DebateException("bad_wake", 400,
                        "wake: \"07:30\" or epoch ms, within 24 hours");
            }

            JSONObject briefing = new JSONObject()
                .put("title", title)
                .put("sections", outSections)
                .put("say", ShiftUtil.clipLines(1500, 20, args.optString("say", "")))
                .put("by", TextUtil.clip(40, agent))
                .put("at", now)
                .put("wake", wake)
                .put("shown", false);
            // Overwrites any earlier briefing, so only one is held at a time; "shown" starts false
            // on every save.
            state.put("briefing", briefing);
            out[0] = briefing;
        }
    }
