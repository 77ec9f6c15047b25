/*
 * Converts racing feed JSON into one meeting format, an array of {slug, name, sessions[{code,
 * name, start, end}]}, and reads that format back as sorted TitledList and Session objects.
 * parseSessionsByCategory and parseRunSchedule handle two feed shapes, and fetchSeasonSchedule
 * downloads and converts a season. saveMeetings writes a per-series cache file that loadMeetings
 * reads back, falling back to a bundled asset. The selection helpers then pick what is upcoming
 * from those lists, and refreshIfStale decides when a series needs a background reload. Shared
 * static state is the refreshing flag and the lazily loaded bundled schedule.
 */
package app.ui;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.Triple;
import app.config.Utils;

public abstract class RacingSchedule {

	/**
	 * A null array yields an empty list. Meetings without a sessions array and sessions whose
	 * start is missing or unparsable are dropped, and so are meetings left with no sessions, so
	 * every returned meeting has at least one session.
	 */
	public static ArrayList<TitledList> parseMeetings(JSONArray raw) {
		var out = new ArrayList<TitledList>();
		for (int m = 0; raw != null && m < raw.length(); m++) {
			var mo = raw.optJSONObject(m);
			var sess = mo != null ? mo.optJSONArray("sessions") : null;
			if (sess == null)
				continue;
			var list = new ArrayList<Session>();
			for (int s = 0; s < sess.length(); s++) {
				var so = sess.optJSONObject(s);
				var start = so != null ? parseIsoTime(so.optString("start")) : -1;
				if (start < 0)
					continue;
				// A null or malformed end becomes -1 and reaches Session as 0.
				var end = so.isNull("end") ? -1 : parseIsoTime(so.optString("end"));
				var session = new Session(so.optString("code"), so.optString("name"), start, Math.max(end, 0));
				session.dateOnly = so.optBoolean("dateOnly", false);
				list.add(session);
			}
			if (list.isEmpty())
				continue;
			list.sort(new KeyComparator(4));
			out.add(new TitledList(mo.optString("slug"), mo.optString("name"), list));
		}
		out.sort(new KeyComparator(5));
		return out;
	}

	/**
	 * Keeps only events of kind GP that are not tests, and within them only SESSION broadcasts
	 * whose category acronym equals category. Events left with no usable sessions are omitted.
	 */
	public static JSONArray parseSessionsByCategory(JSONArray scheduled, String category) throws JSONException {
		var meetings = new JSONArray();
		for (int i = 0; i < scheduled.length(); i++) {
			var event = scheduled.optJSONObject(i);
			if (event == null || !"GP".equals(event.optString("kind")) || event.optBoolean("test"))
				continue;
			var broadcasts = event.optJSONArray("broadcasts");
			var sessions = new JSONArray();
			for (int j = 0; broadcasts != null && j < broadcasts.length(); j++) {
				var b = broadcasts.optJSONObject(j);
				if (b == null || !"SESSION".equals(b.optString("type")))
					continue;
				var cat = b.optJSONObject("category");
				if (cat == null || !category.equals(cat.optString("acronym")))
					continue;
				var raw = b.optString("shortname");
				var short_ = (raw != null ? raw.trim() : "").toUpperCase(Locale.ROOT);
				// Only these short names are kept, all unchanged except RAC, which becomes RACE,
				// the code raceSessionOf looks for; anything else maps to null and is skipped.
				var code = switch (short_) {
					case "FP1" -> "FP1";
					case "FP2" -> "FP2";
					case "PR" -> "PR";
					case "Q1" -> "Q1";
					case "Q2" -> "Q2";
					case "SPR" -> "SPR";
					case "RAC" -> "RACE";
					default -> null;
				};
				var name = b.optString("name").trim();
				// A broadcast is dropped when its status or its name mentions a cancellation,
				// compared without regard to case.
				if (code == null || b.optString("status").toUpperCase(Locale.ROOT).contains("CANCEL")
						|| name.toLowerCase(Locale.ROOT).contains("cancel"))
					continue;
				var start = parseIsoTime(b.optString("date_start"));
				var end = parseIsoTime(b.optString("date_end"));
				// A session needs a parseable start; its end is kept only when it falls after the
				// start, otherwise it is written as null.
				if (start >= 0)
					sessions.put(
							Utils.pairJson("code", code, "name", name)
							.put("start", formatIsoUtc(start))
							.put("end", end > start ? formatIsoUtc(end) : JSONObject.NULL));
			}
			if (sessions.length() == 0)
				continue;
			var eventName = event.optString("name");
			eventName = eventName != null ? eventName.trim() : "";
			var track = eventName;
			// The track is the text after GRAND PRIX OF, minus an optional THE, so "Grand Prix of
			// the Americas" gives "Americas"; without a match the whole event name is used.
			var m = java.util.regex.Pattern.compile("GRAND PRIX OF (THE )?(.+)$", java.util.regex.Pattern.CASE_INSENSITIVE)
				.matcher(eventName);
			if (m.find())
				track = m.group(2).trim();
			// Title-cases the track word by word and collapses whitespace, so "AMERICAS" becomes
			// "Americas" and the meeting is named "Americas GP".
			var sb = new StringBuilder();
			for (var w : track.toLowerCase(Locale.ROOT).split("\\s+"))
				if (!w.isEmpty()) {
					if (sb.length() > 0)
						sb.append(' ');
					sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
				}
			meetings.put(
					new JSONObject()
					.put("slug", event.optString("id"))
					.put("name", sb + " GP")
					.put("sessions", sessions));
		}
		return meetings;
	}

	/**
	 * Only run types 1 to 3 with a parseable start are kept, and every end is written as null.
	 */
	public static JSONArray parseRunSchedule(JSONArray events) throws JSONException {
		var meetings = new JSONArray();
		for (int i = 0; events != null && i < events.length(); i++) {
			var event = events.optJSONObject(i);
			var runs = event != null ? event.optJSONArray("schedule") : null;
			var sessions = new JSONArray();
			int practice = 0;
			for (int j = 0; runs != null && j < runs.length(); j++) {
				var run = runs.optJSONObject(j);
				int type = run != null ? run.optInt("run_type") : 0;
				if (type < 1 || type > 3)
					continue;
				// Appending Z makes parseIsoTime read start_time_utc as UTC.
				var start = parseIsoTime(run.optString("start_time_utc") + "Z");
				if (start < 0)
					continue;
				// Practice runs are numbered in order of appearance, P1, P2 and so on; the counter
				// moves only after the start check, so a skipped run takes no number.
				var code = type == 3 ? "RACE"
					: type == 2 ? "QUALI"
					: "P" + ++practice;
				sessions.put(
						Utils.singleEntryJson("code", code)
						.put("name", run.optString("event_name").trim())
						.put("start", formatIsoUtc(start))
						.put("end", JSONObject.NULL));
			}
			if (sessions.length() == 0)
				continue;
			meetings.put(
					new JSONObject()
					.put("slug", String.valueOf(event.optInt("race_id")))
					.put("name", event.optString("track_name", event.optString("race_name")).trim())
					.put("sessions", sessions));
		}
		return meetings;
	}

	// For each series, the next session and the race of its first upcoming
	// meeting; at most 10 entries
	public static JSONArray upcomingEntries(Context ctx, java.util.List<String> seriesList, long now) {
		// Entries give start and end in seconds, the series label and the meeting name with a
		// trailing " GP" removed.
		var entries = new JSONArray();
		try {
			for (String series : seriesList) {
				var meetings = meetingsEndingAfter(now, loadMeetings(ctx, series));
				if (meetings.isEmpty())
					continue;
				var meeting = meetings.get(0);
				var next = firstSessionAfter(meeting, now);
				var name = meeting.subtitle;
				var race = raceSessionOf(meeting);
				var rn = name.endsWith(" GP") ? name.substring(0, name.length() - 3) : name;
				// When the next session is the race object itself, only one entry is added;
				// sessions already ended or beyond the tenth entry are skipped.
				var sess = (next != null && next != race) ? new Session[] { next, race } : new Session[] { race };
				for (var s : sess)
					if (s != null && s.endMillis() > now && entries.length() < 10)
						entries.put(new JSONObject()
								.put("series", seriesLabel(series)).put("code", s.code).put("name", rn)
								.put("start", s.startMs / 1000).put("end", s.endMillis() / 1000).put("day", s.dateOnly));
			}
		} catch (Exception ignored) {}
		return entries;
	}

	/**
	 * Returns the body decoded as UTF-8, or null for any status other than 200, and disconnects on
	 * every path.
	 */
	public static String fetchText(String url) throws IOException {
		var conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android TV) DorraVio");
			if (conn.getResponseCode() != 200)
				return null;
			try (var in = conn.getInputStream()) {
				return new String(readAllBytes(in), StandardCharsets.UTF_8);
			}
		} finally {
			conn.disconnect();
		}
	}

	// Fetch this year's schedule, or — once every event in it is in the past —
	// the next year's.
	public static JSONArray fetchSeasonSchedule(String base, String parseFn,
			java.util.function.Function<String, JSONArray> parser)
			throws IOException {
		// Tries the current UTC year, then the next, fetching base + year + parseFn.
		int year = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR);
		JSONArray fallback = null;
		for (int y = year; y <= year + 1; y++) {
			var json = fetchText(base + y + parseFn);
			var meetings = json != null ? parser.apply(json) : null;
			if (meetings == null)
				continue;
			// The first year that parses is kept as the answer in case neither year has a meeting
			// still to end.
			if (fallback == null)
				fallback = meetings;
			if (!meetingsEndingAfter(System.currentTimeMillis(), parseMeetings(meetings)).isEmpty())
				return meetings;
		}
		// Null when no year could be fetched and parsed.
		return fallback;
	}

	/**
	 * The cache is used only when it is at most 2 MiB, parses, and yields at least one meeting;
	 * otherwise the series' array in the bundled asset is used, and an empty list results if that
	 * fails too.
	 */
	public static ArrayList<TitledList> loadMeetings(Context ctx, String series) {
		var cache = cacheFile(ctx, series);
		JSONObject doc = null;
		if (cache.isFile() && cache.length() <= 2 * 1024 * 1024L)
			try (FileInputStream in = new FileInputStream(cache)) {
				doc = new JSONObject(new String(readAllBytes(in), StandardCharsets.UTF_8));
			} catch (Exception ignored) {}
		if (doc != null) {
			var m = parseMeetings(doc.optJSONArray("meetings"));
			if (!m.isEmpty())
				return m;
		}
		JSONObject bundled;
		// The asset is read once under the class lock and shared; a failed read leaves it null, so
		// the next call tries again.
		synchronized (RacingSchedule.class) {
			if (bundledSchedule == null)
				try (InputStream in = ctx.getAssets().open("racing_2026.json")) {
					bundledSchedule = new JSONObject(new String(readAllBytes(in), StandardCharsets.UTF_8));
				} catch (Exception ignored) {}
			bundled = bundledSchedule;
		}
		return parseMeetings(bundled != null ? bundled.optJSONArray(series) : null);
	}

	// ── Shared helpers ───────────────────────────────────────────────────────

	public static ArrayList<TitledList> meetingsEndingAfter(long now, List<TitledList> all) {
		var out = new ArrayList<TitledList>();
		for (var m : all) {
			var sessions = m.items;
			// A meeting counts while its last session ends after now; an empty meeting gets end 0.
			long end = sessions.isEmpty() ? 0 : ((Session) sessions.get(sessions.size() - 1)).endMillis();
			if (end > now)
				out.add(m);
		}
		return out;
	}

	public static Session firstSessionAfter(TitledList meeting, long now) {
		// The first session in list order whose end is after now, which may already be under way;
		// null if all have ended.
		for (var s : (List<Session>) meeting.items)
			if (s.endMillis() > now)
				return s;
		return null;
	}

	public static Session raceSessionOf(TitledList meeting) {
		// Searches backwards for the last RACE session and falls back to the last session;
		// meetings built by parseMeetings are never empty, so the fallback has an element.
		for (int s = meeting.items.size() - 1; s >= 0; s--)
			if ("RACE".equals(((Session) meeting.items.get(s)).code))
				return (Session) meeting.items.get(s);
		return (Session) meeting.items.get(meeting.items.size() - 1);
	}

	// Across series, the next session of each first upcoming meeting, skipping
	// all-day ones; a live session wins, else the earliest start
	public static Triple pickNextSession(LinkedHashMap<String, List<TitledList>> bySeries, long now) {
		// The Triple holds the series key, the meeting and the chosen session.
		Triple best = null;
		for (Map.Entry<String, List<TitledList>> entry : bySeries.entrySet()) {
			TitledList meeting = null;
			for (var m : entry.getValue()) {
				var sessions = m.items;
				// Same first-upcoming-meeting test as meetingsEndingAfter, stopping at the first
				// match.
				long end = sessions.isEmpty() ? 0 : ((Session) sessions.get(sessions.size() - 1)).endMillis();
				if (end > now) {
					meeting = m;
					break;
				}
			}
			var next = meeting != null ? firstSessionAfter(meeting, now) : null;
			if (next == null || next.dateOnly)
				continue;
			var candidate = new Triple(entry.getKey(), meeting, next);
			if (best != null) {
				var current = (Session) best.third;
				boolean live = next.isLive(now);
				// A candidate is skipped when only the current best is live, or, with equal
				// liveness, when it does not start strictly earlier, so ties keep the series met
				// first in map order. E.g. non-live sessions at now+1h and now+30min resolve to
				// the latter.
				if (live != current.isLive(now) ? !live : next.startMs >= current.startMs)
					continue;
			}
			best = candidate;
		}
		return best;
	}

	public static String formatIsoUtc(long millis) {
		// Whole seconds in UTC with a literal Z, the form parseIsoTime accepts; milliseconds are
		// dropped.
		var f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	// ISO-8601 "…Z" or "…+02:00" → epoch millis, -1 if malformed
	public static long parseIsoTime(String iso) {
		if (iso == null || iso.length() < 19)
			return -1;
		// Z becomes +0000 and a colon offset loses its colon, so "…T10:00:00+02:00" is read as
		// "…T10:00:00+0200", the shape the Z pattern letter parses.
		String norm = iso.endsWith("Z") ? iso.substring(0, iso.length() - 1) + "+0000"
				: iso.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		var f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over.
		f.setLenient(false);
		try {
			return f.parse(norm).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	public static String formatCountdown(long ms) {
		// Negative input shows as zero. E.g. 90061000 ms is 90061 s, which is 1 day, 1 h, 1 min
		// and 1 s, giving "1d 01:01:01"; under a day the day part is omitted.
		long total = Math.max(0, ms / 1000);
		long d = total / 86400, h = (total / 3600) % 24, m = (total / 60) % 60, s = total % 60;
		var hms = String.format(Locale.ROOT, "%02d:%02d:%02d", h, m, s);
		return d > 0 ? d + "d " + hms : hms;
	}

	// "<weekday> <day> <month> <HH:mm>" in the given zone and locale, dots
	// removed and lower-cased
	public static String formatDayTime(long millis, TimeZone tz, Locale loc) {
		var f = new SimpleDateFormat("EEE d MMM HH:mm", loc);
		f.setTimeZone(tz);
		// Dots are stripped after formatting, so a dotted month or weekday abbreviation loses
		// them.
		return f.format(new Date(millis)).replace(".", "").toLowerCase(loc);
	}

	/**
	 * Reads in 16 KiB chunks, checking the 4 MiB limit before each write, so a stream that ends
	 * just past the limit returns up to one chunk over it, while a longer one throws.
	 */
	public static byte[] readAllBytes(InputStream in) throws IOException {
		var buf = new ByteArrayOutputStream();
		byte[] tmp = new byte[16384];
		int n;
		while ((n = in.read(tmp)) > 0) {
			if (buf.size() > 4 * 1024 * 1024)
				throw new IOException("too large");
			buf.write(tmp, 0, n);
		}
		return buf.toByteArray();
	}

	public static File cacheFile(Context ctx, String series) {
		// One file per series, racing_<series>.json in the app files directory, shared by
		// loadMeetings, refreshIfStale and callers of saveMeetings.
		return new File(ctx.getFilesDir(), Utils.concat3("racing_", series, ".json"));
	}

	/**
	 * Pairs of series key and display label, searched in order by isKnownSeries and seriesLabel;
	 * seriesLabel shows an unknown key as itself.
	 */
	public static final String[][] seriesNames = {
		{"f1", "F1"}, {"motogp", "MotoGP"}, {"moto2", "Moto2"}, {"moto3", "Moto3"},
		{"nascar", "NASCAR Cup"}, {"nascar2", "NASCAR O'Reilly"}, {"truck", "NASCAR Trucks"},
		{"fe", "Formula E"}, {"wec", "WEC"}
	};

	public static boolean isKnownSeries(String series) {
		for (var e : seriesNames)
			if (e[0].equals(series))
				return true;
		return false;
	}

	public static String seriesLabel(String series) {
		for (var e : seriesNames)
			if (e[0].equals(series))
				return e[1];
		return series;
	}

	/**
	 * While set, refreshIfStale starts no new refresh.
	 */
	public static volatile boolean refreshing;
	/**
	 * Parsed bundled asset, filled lazily by loadMeetings under the class lock.
	 */
	public static JSONObject bundledSchedule;
	/**
	 * Captures the body of each JSON-LD script element; DOTALL lets it span lines and the lazy
	 * group stops at the first closing tag.
	 */
	public static final Pattern jsonLdPattern = Pattern.compile(
			"<script[^>]*application/ld\\+json[^>]*>(.*?)</script>", Pattern.DOTALL);
	/**
	 * Captures a race slug and the 9 to 11 digit data-date that follows it within 3000 characters,
	 * without crossing into another race link.
	 */
	public static final Pattern racePagePattern = Pattern.compile(
			"href=\"/en/race/([a-z0-9-]+)\"(?:(?!href=\"/en/race/).){0,3000}?data-date=\"(\\d{9,11})\"",
			Pattern.DOTALL);
	/**
	 * Matches a flat JSON object, with no nested braces, that has a startTime string field.
	 */
	public static final Pattern startTimePattern = Pattern.compile(
			"\\{[^{}]*\"startTime\":\"[^\"]+\"[^{}]*\\}");

	public static void saveMeetings(File cache, JSONArray meetings) throws IOException, JSONException {
		// Written as {year, meetings}, and loadMeetings reads the meetings key back.
		var doc = new JSONObject().put("year", 2026).put("meetings", meetings);
		// Writing to a .tmp sibling and renaming it replaces the cache whole rather than in place;
		// if the rename fails the temp file is deleted and the old cache stays.
		var tmp = new File(cache.getPath() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			out.write(doc.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (!tmp.renameTo(cache))
			tmp.delete();
	}

	// Refresh in the background every series whose cache is missing or older
	// than an hour (a session starts within two days) or six hours otherwise.
	public static void refreshIfStale(Context ctx, List<String> series, Runnable onChange) {
		if (refreshing)
			return;
		// The background thread gets the application context rather than ctx.
		var app = ctx.getApplicationContext();
		long now = System.currentTimeMillis();
		var need = new java.util.HashSet<String>();
		for (var s : series) {
			var cache = cacheFile(app, s);
			// nearest start among sessions not yet ended; nothing → Long.MAX_VALUE
			long nearest = loadMeetings(app, s).stream()
					.flatMap(m -> ((List<Session>) m.items).stream())
					.filter(session -> session.endMillis() > now)
					.mapToLong(session -> session.startMs)
					.findFirst().orElse(Long.MAX_VALUE);
			// A start less than 48 h ahead counts as soon, including a session already under way;
			// e.g. a start 30 h away gives a 1 h TTL, one three days away 6 h.
			boolean soon = nearest != Long.MAX_VALUE && nearest - now < 2 * 24 * 3600_000L;
			long ttl = soon ? 60 * 60_000L : 6 * 3600_000L;
			// A series needs a refresh when its cache is missing or was last modified longer ago
			// than its TTL.
			if (!cache.isFile() || now - cache.lastModified() > ttl)
				need.add(s);
		}
		if (need.isEmpty())
			return;
		// The flag is raised before the thread starts, so later calls return early.
		refreshing = true;
		new Thread(new BackgroundTask3(need, app, onChange, 12), "dorravio-racing").start();
	}

}
