/*
 * Refreshes the cached race calendar for one series, chosen by kind: 0 and 1 each scrape one
 * series' calendar page, and any other value refreshes the f1 cache. Each branch fetches HTML
 * through RacingSchedule and pulls out embedded JSON or link data with its patterns. It then
 * builds meetings as JSON objects holding a slug, a name and sessions with ISO UTC start and end
 * times. saveMeetings is called only when at least one entry was found, so an empty or failed
 * fetch writes nothing. IOException and JSONException raised along the way propagate to the
 * caller.
 */
package app.ui;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScheduleFetcher {
    public final int kind;
    public final Context context;

    public ScheduleFetcher(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    public final void run() throws IOException, JSONException {
        switch (kind) {
        // The default label matches any kind other than 0 and 1, even though it is written first.
        default: { // F1
            long now = System.currentTimeMillis();
            Context c = context;
            java.util.ArrayList<TitledList> saved = RacingSchedule.loadMeetings(c, "f1");
            Session last;
            TitledList grandPrix = null;
            // Picks the first cached meeting whose last listed session ends after now, and counts
            // an empty meeting as ended. If no meeting qualifies, nothing is fetched.
            for (TitledList candidate : saved) {
                java.util.List<Session> sess = candidate.items;
                last = sess.isEmpty() ? null : sess.get(sess.size() - 1);
                if ((last != null ? last.endMillis() : 0) > now) {
                    grandPrix = candidate;
                    break;
                }
            }
            if (grandPrix == null) {
                return;
            }
            String slug = grandPrix.title;
            // The title is put into the page address only when it is non-empty and made of
            // lower-case letters, digits and hyphens.
            if (!(slug.isEmpty()) && slug.matches("[a-z0-9-]+")) {
                String html = RacingSchedule.fetchText("https://www.formula1.com/en/racing/2026/" + slug);
                if (html != null) {
                    // Session data sits in the page as escaped JSON. Turning each backslash-quote
                    // back into a quote lets startTimePattern match it and JSONObject parse it.
                    String blob = html.replace("\\\"", "\"");
                    java.util.regex.Matcher time = RacingSchedule.startTimePattern.matcher(blob);
                    java.util.HashSet<String> seen = new java.util.HashSet<>();
                    java.util.ArrayList<org.json.JSONObject> found = new java.util.ArrayList<>();
                    while (time.find()) {
                        org.json.JSONObject tt;
                        try { tt = new org.json.JSONObject(time.group()); } catch (Exception ignored) { continue; }
                        // A usable entry needs a type and an offset, because gmtOffset is appended
                        // to the start and end times before parsing.
                        if (!tt.has("sessionType") || !tt.has("gmtOffset")) { continue; }
                        String st = tt.optString("state");
                        if (st.toLowerCase(java.util.Locale.ROOT).contains("cancel")) { continue; } // cancelled session never runs
                        if (!seen.add(tt.optString("startTime") + "|" + tt.optString("description"))) { continue; } // dedupe page copies
                        String off = tt.optString("gmtOffset");
                        // A start that fails to parse (negative result) drops the entry. A missing
                        // or bad end only means no end is stored, since end is written only when
                        // it is after start.
                        long ss = RacingSchedule.parseIsoTime(tt.optString("startTime") + off);
                        long se = tt.has("endTime") ? RacingSchedule.parseIsoTime(tt.optString("endTime") + off) : -1;
                        if (ss < 0) { continue; }
                        org.json.JSONObject s = new org.json.JSONObject();
                        String type = tt.optString("sessionType").toLowerCase(java.util.Locale.ROOT);
                        String shortName = tt.optString("shortName").toUpperCase(java.util.Locale.ROOT);
                        String desc = tt.optString("description").toLowerCase(java.util.Locale.ROOT);
                        // map the session to a short code
                        String code;
                        // The tests run in order, so a description with both sprint and qual
                        // becomes SQ before the plain sprint test can give SPR. A practice with
                        // shortName FP2 keeps FP2, and one with no shortName and sessionNumber 3
                        // becomes FP3.
                        if ((desc.contains("sprint") && desc.contains("qual")) || shortName.equals("SQ") || shortName.equals("SS")) {
                            code = "SQ"; // sprint qualifying gets SQ, not SPR
                        } else if (desc.contains("sprint") || shortName.equals("S")) {
                            code = "SPR";
                        } else if (type.equals("practice") || shortName.startsWith("FP")) {
                            code = shortName.isEmpty() ? "FP" + tt.optInt("sessionNumber") : shortName;
                        } else if (type.equals("qualifying")) {
                            code = "QUALI";
                        } else if (type.equals("race")) {
                            code = "RACE";
                        } else {
                            code = shortName.isEmpty() ? desc.toUpperCase(java.util.Locale.ROOT) : shortName;
                        }
                        found.add(s.put("code", code)
                                .put("name", tt.optString("description", tt.optString("sessionType")))
                                .put("start", RacingSchedule.formatIsoUtc(ss))
                                .put("end", se > ss ? RacingSchedule.formatIsoUtc(se) : JSONObject.NULL));
                    }
                    java.util.Collections.sort(found, new KeyComparator(6));
                    org.json.JSONArray sessions = new org.json.JSONArray();
                    for (org.json.JSONObject s : found) {
                        sessions.put(s);
                    }
                    // When nothing was found, nothing is written. Otherwise every cached meeting
                    // is written back in its original order, and only the chosen meeting's
                    // sessions are replaced by the fresh ones.
                    if (sessions.length() != 0) {
                        org.json.JSONArray meetings = new org.json.JSONArray();
                        for (TitledList cached : saved) {
                            org.json.JSONArray arr;
                            if (cached == grandPrix) {
                                arr = sessions;
                            } else {
                                arr = new org.json.JSONArray();
                                // The other meetings are rebuilt from their cached Session
                                // objects, and an endMs of zero or below is stored as JSON null.
                                for (Session s : (java.util.List<Session>) cached.items) {
                                    org.json.JSONObject o = new org.json.JSONObject()
                                            .put("code", s.code).put("name", s.name).put("start", RacingSchedule.formatIsoUtc(s.startMs));
                                    long e = s.endMs;
                                    arr.put(o.put("end", e > 0 ? RacingSchedule.formatIsoUtc(e) : JSONObject.NULL));
                                }
                            }
                            meetings.put(new org.json.JSONObject().put("slug", cached.title).put("name", cached.subtitle).put("sessions", arr));
                        }
                        RacingSchedule.saveMeetings(RacingSchedule.cacheFile(c, "f1"), meetings);
                    }
                }
            }
            break;
        }
        case 1: { // WEC
            String html = RacingSchedule.fetchText("https://www.fiawec.com/en/");
            org.json.JSONArray built = null;
            if (html != null) {
                java.util.regex.Matcher m = RacingSchedule.racePagePattern.matcher(html);
                java.util.ArrayList<org.json.JSONObject> found = new java.util.ArrayList<>();
                java.util.HashSet<String> seen = new java.util.HashSet<>();
                while (m.find()) {
                    String slug = m.group(1);
                    if (!seen.add(slug)) {
                        continue;
                    }
                    // Group 2 is a Unix time in seconds, converted to milliseconds. Each slug is
                    // handled once, at its first match.
                    long start = Long.parseLong(m.group(2)) * 1000L;
                    // Only a start timestamp is known per event; it is stored as FP1 with no end.
                    org.json.JSONObject je = app.config.Utils.singleEntryJson("slug", slug);
                    // The display name comes from the slug. A trailing four-digit part and one of
                    // four listed leading prefixes are removed, and each word is capitalised
                    // except 'of'. So 8-hours-of-bahrain followed by such a suffix becomes 8 Hours
                    // of Bahrain.
                    String base = slug.replaceAll("-\\d{4}$", "");
                    base = base.replaceFirst("^(totalenergies|rolex|bapco-energies|qatar-airways)-", "");
                    StringBuilder name = new StringBuilder();
                    for (String word : base.split("-")) {
                        if (word.isEmpty()) {
                            continue;
                        }
                        if (name.length() > 0) name.append(' ');
                        name.append(word.equals("of") ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
                    }
                    found.add(je.put("name", name.toString()).put("sessions", new org.json.JSONArray().put(
                            app.config.Utils.pairJson("code", "FP1", "name", "Free Practice 1").put("start", RacingSchedule.formatIsoUtc(start)).put("end", JSONObject.NULL))));
                }
                org.json.JSONArray arr = new org.json.JSONArray();
                for (org.json.JSONObject o : found) {
                    arr.put(o);
                }
                built = arr;
            }
            if (built != null && built.length() > 0) {
                RacingSchedule.saveMeetings(RacingSchedule.cacheFile(context, "wec"), built);
            }
            break;
        }
        case 0: { // FE
            org.json.JSONArray built = null;
            String html = RacingSchedule.fetchText("https://www.fiaformulae.com/en/calendar");
            if (html != null) {
                java.util.regex.Matcher m = RacingSchedule.jsonLdPattern.matcher(html);
                org.json.JSONArray arr = new org.json.JSONArray();
                while (m.find()) {
                    org.json.JSONObject doc;
                    // A JSON-LD block that fails to parse is skipped whole.
                    try { doc = new org.json.JSONObject(m.group(1).trim()); } catch (Exception ignored) { continue; }
                    org.json.JSONArray list = doc.optJSONArray("itemListElement");
                    for (int k = 0; list != null && k < list.length(); k++) {
                        org.json.JSONObject e = list.optJSONObject(k), ev = e != null ? e.optJSONObject("item") : null;
                        // Only SportsEvent items are kept, and those whose eventStatus mentions
                        // Cancelled are skipped.
                        if (ev == null || !"SportsEvent".equals(ev.optString("@type")) || ev.optString("eventStatus").contains("Cancelled")) {
                            continue;
                        }
                        // Only a date is given: store a date-only, one-day session from UTC midnight.
                        long date = RacingSchedule.parseIsoTime(ev.optString("startDate") + "T00:00:00Z");
                        if (date < 0) {
                            continue;
                        }
                        // A leading round marker such as 'R3 ' is removed from the display name,
                        // while slug keeps the full event name.
                        String name = ev.optString("name").replaceFirst("^R\\d+\\s+", "").trim();
                        arr.put(new org.json.JSONObject().put("slug", ev.optString("name")).put("name", name).put("sessions",
                                new org.json.JSONArray().put(app.config.Utils.pairJson("code", "RACE", "name", "E-Prix")
                                        .put("start", RacingSchedule.formatIsoUtc(date))
                                        .put("end", RacingSchedule.formatIsoUtc(date + 86_400_000)) // 24h
                                        .put("dateOnly", true))));
                    }
                }
                // built is set even when empty, and the length check below then skips saving.
                built = arr;
            }
            if (built != null && built.length() > 0) {
                RacingSchedule.saveMeetings(RacingSchedule.cacheFile(context, "fe"), built);
            }
            break;
        }
        }
    }
}
