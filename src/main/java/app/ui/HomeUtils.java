package app.ui;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import app.config.Utils;
import app.decoder.SettingsMigrator;

import com.dorravio.home.OmarchyLink$KeepAlive;
import com.dorravio.home.R;
import com.dorravio.home.ShiftActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Shared {@code Context}-level helpers: location and weather caches, the link
 * keep-alive service and its notification, wake alarms, and small formatting
 * and sizing utilities.
 */
public abstract class HomeUtils {

    public static OmarchyLink$KeepAlive keepAlive;

    /** Main-thread handler — built on first use. */
    public static Handler mainHandler;

    public static volatile String lastMessage;
    public static volatile long lastMessageTime;

    /** Background weather fetch guard — one fetch at a time. */
    public static volatile boolean weatherFetchRunning;

    /** Background location fetch guard — one fetch at a time. */
    public static volatile boolean geoFetchRunning;

    /** 29x29 module pattern, one string per row ('1' = dark). */
    public static final String[] qrRows = {"11111110101011000100001111111", "10000010101010000111001000001",
            "10111010100011010011101011101", "10111010000010100100101011101", "10111010101101101011001011101",
            "10000010000001100100101000001", "11111110101010101010101111111", "00000000010100100001100000000",
            "10011111110111100100010010111", "00101100100000110011010110110", "10110111100100110110100110100",
            "01001101010110101100011101001", "10011011001111101001001100001", "00111100110000011000001111111",
            "10110010111100110111111010101", "11000101111111111011000110101", "10111011110000010001110001000",
            "11001101111110010011000010110", "11011010000111111011000011001", "11001000101011010001001001100",
            "11011111101001010110111111110", "00000000111011010110100011000", "11111110110001011001101011000",
            "10000010100101001101100010011", "10111010111001011001111111001", "10111010111000111110010000001",
            "10111010011110010100110110111", "10000010011010000000001101101", "11111110110110100001101010000"};

    public static final String[] logoLines = {
            "    /\\    ", "   /  \\   ", "  |    |  ", "  | OT |  ",
            "  |    |  ", " /|____|\\ ", "/_/ /\\ \\_\\" };

    public static final String[][] steamFrames = {
            {"   .  .   ", "    ..    "},
            {"   )()(   ", "  ( )( )  "}
    };

    /** Reads a JSON file of at most 64 KiB; null when missing, too large or unreadable. */
    public static JSONObject readJsonFile(File f) {
        // Files over 64 KiB are skipped before opening, matching the cap in readAllBytes.
        // Malformed JSON or an I/O error also yields null.
        if (f.isFile() && f.length() <= 65536L) {
            try (FileInputStream in = new FileInputStream(f)) {
                return new JSONObject(new String(readAllBytes(in), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** Posts the kind-1 app task to the main thread. */
    public static void postOnMainThread(Context ctx) {
        // Only the application context reaches the posted task, not a possibly short-lived caller
        // context.
        Context app = ctx.getApplicationContext();
        // The lock makes lazy creation happen once even when callers on several threads race here.
        synchronized (HomeUtils.class) {
            if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(new AppLauncherTask(app, 1));
    }

    /**
     * Keeps the widget coordinates fresh so the weather follows the location.
     * Without a manual place, a missing or day-old {@code geo.json} is re-fetched in
     * the background first; otherwise the weather is refreshed at the known position.
     */
    public static void refreshLocation(Context ctx, TvSettings s, Runnable onChange) {
        Context app = ctx.getApplicationContext();
        double[] pos = getCoordinates(app, s);
        File geo = new File(app.getFilesDir(), "geo.json");
        // A manual place (latitude set) never triggers a location fetch. For a missing geo.json,
        // lastModified() is 0, so the age check always passes. 86 400 000 ms = 24 h.
        boolean needsFix = Double.isNaN(s.weatherLat)
                && (pos == null || System.currentTimeMillis() - geo.lastModified() > 86400000L);
        // While a location fetch is running, a second call falls through to the weather branch at
        // the old position, if there is one.
        if (needsFix && !geoFetchRunning) {
            geoFetchRunning = true;
            new Thread(new BackgroundTask3(app, geo, onChange, 16),
                    "dorravio-geo").start();
        } else if (pos != null) {
            refreshWeather(app, pos[0], pos[1], onChange);
        }
    }

    /** Keeps the weather fresh at the given spot: fetches in the background unless
     *  the cache is under 30 min old and was fetched for a spot within 0.3°. */
    public static void refreshWeather(Context ctx, double lat, double lon, Runnable onChange) {
        // Returns without calling onChange when the coordinates are NaN or a weather fetch is
        // already in flight.
        if (Double.isNaN(lat) || Double.isNaN(lon) || weatherFetchRunning) return;
        Context app = ctx.getApplicationContext();
        File w = getWeatherFile(app);
        // 30 * 60 000 ms = 1 800 000 ms = 30 min.
        if (w.isFile() && System.currentTimeMillis() - w.lastModified() < 30 * 60_000) {
            JSONObject cur = readWeatherJson(app);
            // A fresh cache is kept when it is unreadable, has no latitude, or lies within 0.3° on
            // both axes. Only a fresh cache for a farther spot is fetched again.
            if (cur == null || !cur.has("latitude")
                    || (Math.abs(cur.optDouble("latitude") - lat) < 0.3
                    && Math.abs(cur.optDouble("longitude") - lon) < 0.3)) return;
        }
        weatherFetchRunning = true;
        new Thread(new WeatherFetcher(lat, lon, w, onChange),
                "dorravio-weather").start();
    }

    /** Starts the link keep-alive service, as a foreground service on API 26+. */
    public static void startKeepAlive(Context ctx) {
        // Starting the service can be refused, for example from the background. That is logged
        // rather than thrown to the caller.
        try {
            Intent intent = new Intent(ctx, OmarchyLink$KeepAlive.class);
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannels.launchForegroundService(ctx, intent);
            } else {
                ctx.startService(intent);
            }
        } catch (RuntimeException e) {
            Log.w("OmarchyLink", "foreground start refused", e);
        }
    }

    /**
     * Rounds half up after converting, e.g. 21.5 °C gives 71 °F (70.7) or 22 °C.
     */
    public static long convertTemperature(double c, boolean fahrenheit) {
        return Math.round(fahrenheit ? c * 9.0 / 5.0 + 32.0 : c);
    }

    /** Scales 240 by {@code fontScale}, clamped to 20–32% of {@code body} (at least 1). */
    public static int computeFontSize(float fontScale, int body) {
        int tileMax = scaleBySize(fontScale, 240);
        // Example at fontScale 1.0: body 1000 gives max(240, 200) = 240, under the 320 cap. Body
        // 500 gives min(160, 240) = 160.
        return Math.max(1, Math.min(Math.round(body * 0.32f), Math.max(tileMax, Math.round(body * 0.2f))));
    }

    /**
     * False when the link is disabled, no PC is linked, or the settings can't be read.
     */
    public static boolean isKeepAliveNeeded(Context ctx) {
        try {
            TvSettings s = TvSettings.loadCached(ctx);
            if (!s.linkEnabled) return false;
            boolean lowRam;
            try {
                android.app.ActivityManager am = (android.app.ActivityManager)
                        ctx.getSystemService(Context.ACTIVITY_SERVICE);
                // A missing manager or a failing query counts as not low on RAM.
                lowRam = am != null && am.isLowRamDevice();
            } catch (RuntimeException ignored) {
                lowRam = false;
            }
            // hasLinkedPcs reads link.json only when the memory check passes.
            return isKeepAliveEnabled(FractalView.readTotalMemory(ctx),
                    s.keepAlive, lowRam) && hasLinkedPcs(ctx);
        } catch (RuntimeException e) {
            Log.w("OmarchyLink", "Link state unreadable, keep-alive not started", e);
            return false;
        }
    }

    /** Coordinates resolution: a manual place always wins, then the last known fix. */
    public static double[] getCoordinates(Context ctx, TvSettings s) {
        // Both manual coordinates must be set to win. Otherwise geo.json decides.
        if (!Double.isNaN(s.weatherLat) && !Double.isNaN(s.weatherLon))
            return new double[]{s.weatherLat, s.weatherLon};
        JSONObject geo = readJsonFile(new File(ctx.getFilesDir(), "geo.json"));
        // A fix without "lon" yields NaN there, which refreshWeather rejects.
        return geo != null && geo.has("lat") ? new double[]{geo.optDouble("lat"), geo.optDouble("lon")} : null;
    }

    /** Refreshes the weather at the known coordinates (if any), then runs {@code onChange}. */
    public static void refreshCachedWeather(Context ctx, Runnable onChange) {
        double[] pos = getCoordinates(ctx, TvSettings.loadCached(ctx));
        if (pos != null) {
            refreshWeather(ctx, pos[0], pos[1], onChange);
        }
        // onChange runs at once, whether or not coordinates were found or a fetch was started.
        onChange.run();
    }

    /** Applies the briefing edit when its wake time has passed within the last 18 h
     *  and it hasn't been shown; true when the edit went through. */
    public static boolean consumeDueBriefing(Context ctx) {
        JSONObject state = TvSettings.readConfigJson(ctx);
        long now = System.currentTimeMillis();
        JSONObject briefing = state.optJSONObject("briefing");
        // The wake must be positive. 64 800 000 ms = 18 h, so a wake at 08:00 is honoured until
        // just before 02:00 the next day.
        if (briefing != null && briefing.optLong("wake") > 0L && now >= briefing.optLong("wake")
                && now - briefing.optLong("wake") < 64800000L && !briefing.optBoolean("shown")) {
            try {
                TvSettings.update(ctx, new SettingsMigrator(20));
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static File getWeatherFile(Context ctx) { return new File(ctx.getFilesDir(), "weather.json"); }

    /** The cached weather response (null when none fetched yet). */
    public static JSONObject readWeatherJson(Context ctx) {
        File f = getWeatherFile(ctx);
        // Same 64 KiB limit and null-on-failure rule as readJsonFile.
        if (f.isFile() && f.length() <= 65536L) {
            try (FileInputStream in = new FileInputStream(f)) {
                return new JSONObject(new String(readAllBytes(in), StandardCharsets.UTF_8));
            } catch (Exception ignored) {}
        }
        return null;
    }

    /** Cuts {@code s} to {@code max} characters, ending in an ellipsis when shortened. */
    public static String ellipsize(int max, String s) {
        // Example: max 5 turns "abcdefgh" into "abcd…". For max below 1 the result is the ellipsis
        // alone.
        return s.length() > max ? Utils.concat(s.substring(0, Math.max(0, max - 1)), "\u2026") : s;
    }

    /** Seconds as h:mm:ss or mm:ss; "--:--" for negative or NaN. */
    public static String formatDuration(double seconds) {
        // The negated test also catches NaN, since every comparison with NaN is false.
        if (!(seconds >= 0.0)) {
            return "--:--";
        }
        // Fractional seconds are dropped: 3725.9 gives "1:02:05".
        long total = (long) seconds;
        long hours = total / 3600L;
        long minutes = total / 60L % 60L;
        long secs = total % 60L;
        return hours > 0L
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.ROOT, "%02d:%02d", minutes, secs);
    }

    /** Theme colour for a task state. */
    public static int statusColor(String state) {
        ThemePalette palette = ThemePalette.current();
        // state must be non-null, as a switch on a null String throws. Unknown states, including
        // "idle", get the muted colour.
        switch (state) {
            case "done":
                return palette.green;
            case "error":
                return palette.red;
            case "waiting":
                return palette.yellow;
            case "thinking":
                return palette.cyan;
            case "running":
                return palette.accent;
            default:
                return palette.muted;
        }
    }

    /** Scales 560 by {@code fontScale}, clamped to 50–90% of {@code tile} (at least 1). */
    public static int computeTileSize(float fontScale, int tile) {
        int others = scaleBySize(fontScale, 560);
        // Example at fontScale 1.0: tile 1000 gives max(560, 500) = 560, under 900. Tile 500 gives
        // min(450, 560) = 450.
        return Math.max(1, Math.min(Math.round(tile * 0.9f), Math.max(others, Math.round(tile * 0.5f))));
    }

    /** WMO weather interpretation code → icon resource. */
    public static int weatherIconRes(int code) {
        if (code == 0) return R.string.weather_clear;
        // Tests run in order, so this also catches negative codes. Codes in no range (4–44, 58–60,
        // 68–70, 78–79, 83–84, 87–94) end up with the same icon as code 3.
        if (code <= 2) return R.string.weather_partly_cloudy;
        if (code == 3) return R.string.weather_cloudy;
        if (code == 45 || code == 48) return R.string.weather_fog;
        if (code >= 51 && code <= 57) return R.string.weather_drizzle;
        if (code >= 61 && code <= 67) return R.string.weather_rain;
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return R.string.weather_snow;
        if (code >= 80 && code <= 82) return R.string.weather_showers;
        if (code >= 95) return R.string.weather_thunder;
        return R.string.weather_cloudy;
    }

    public static int scaleBySize(float scale, int size) {
        // Rounds half up, e.g. 240 × 1.15 = 276.
        return Math.round(size * scale);
    }

    public static int dpToPx(Context ctx, float dp) {
        // Example: 8 dp at density 2.0 is 16 px, and at 1.5 it is 12 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** Applies the shift wake edit when its wake time has passed within the last 18 h
     *  and it hasn't been shown; true when the edit went through. */
    public static boolean consumeDueShiftWake(Context ctx) {
        JSONObject shift = TvSettings.readConfigJson(ctx).optJSONObject("shift");
        long now = System.currentTimeMillis();
        // Any non-zero wake counts here, and the window ends at exactly 18 h (64 800 000 ms)
        // inclusive.
        if (shift != null && shift.optLong("wake") != 0L && now >= shift.optLong("wake")
                && !shift.optBoolean("wakeShown")) {
            // A wake missed by more than 18 h returns false without touching the state.
            if (now - shift.optLong("wake") > 64800000L) {
                return false;
            }
            try {
                TvSettings.update(ctx, new SettingsMigrator(21));
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /** Stored elapsed seconds, plus {@code running} seconds while the state is "running". */
    public static long elapsedSeconds(JSONObject timer, long running) {
        // Negative stored or running values count as 0, e.g. stored 90 and running 30 give 120
        // while "running".
        long stored = Math.max(0L, timer.optLong("elapsedS", 0L));
        return "running".equals(timer.optString("state")) ? stored + Math.max(0L, running) : stored;
    }

    /** The app's monospace font, falling back to the system monospace. */
    public static Typeface getAppTypeface(Context ctx) {
        try {
            // Any failure loading the bundled font falls back to the system monospace.
            return Build.VERSION.SDK_INT >= 26 ? NotificationChannels.loadTypeface(ctx.getResources()) : Typeface.MONOSPACE;
        } catch (RuntimeException e) {
            return Typeface.MONOSPACE;
        }
    }

    /** GETs {@code url} and parses the body as JSON; null on a non-200 reply or any failure. */
    public static JSONObject fetchJson(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Each of connect and read may take up to 8 s. The body goes through readAllBytes, so
            // its size cap applies here too.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("User-Agent", "DorraVio");
            if (conn.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return new JSONObject(new String(readAllBytes(in), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Disconnecting in finally covers every exit, including the non-200 return.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Glyph for a task state. */
    public static String statusGlyph(String state) {
        // state must be non-null. Any state not listed, such as "running" or "thinking", gets the
        // filled circle.
        switch (state) {
            case "done":
                return "\u2713";
            case "idle":
                return "\u25cb";
            case "error":
                return "\u2717";
            case "waiting":
                return "!";
            default:
                return "\u25cf";
        }
    }

    /** True when {@code link.json} (at most 1 MiB) lists at least one PC. */
    public static boolean hasLinkedPcs(Context ctx) {
        File f = new File(ctx.getFilesDir(), "link.json");
        if (f.isFile() && f.length() <= 1048576L) {
            try (FileInputStream in = new FileInputStream(f)) {
                // The cast cannot overflow because the length was capped at 1 MiB above.
                int len = (int) f.length();
                byte[] buf = new byte[len];
                int filled = 0;
                // read may return fewer bytes than asked. The loop stops early if the file shrank,
                // and only the filled bytes are decoded.
                while (filled < len) {
                    int read = in.read(buf, filled, len - filled);
                    if (read <= 0) {
                        break;
                    }
                    filled += read;
                }
                String text = new String(buf, 0, filled, StandardCharsets.UTF_8);
                try {
                    // An empty or malformed file fails to parse and counts as no linked PC.
                    JSONObject pcs = new JSONObject(text).optJSONObject("pcs");
                    return pcs != null && pcs.length() > 0;
                } catch (Exception e) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /** WMO weather interpretation code → display colour. */
    public static int weatherColorRes(int code) {
        if (code == 0) return R.drawable.ic_weather_clear;
        // As with the icons, code 3 and every unlisted code share the fallback colour.
        if (code <= 2) return R.drawable.ic_weather_partly;
        if (code == 45 || code == 48) return R.drawable.ic_weather_fog;
        if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) return R.drawable.ic_weather_rain;
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return R.drawable.ic_weather_snow;
        if (code >= 95) return R.drawable.ic_weather_thunder;
        return R.drawable.ic_weather_cloudy;
    }

    /** "on"/"off" force the keep-alive; otherwise it runs unless the device is low on RAM. */
    public static boolean isKeepAliveEnabled(long totalMemory, String mode, boolean lowRam) {
        // The mode match is case-sensitive. Null or any other value means automatic.
        if ("on".equals(mode)) {
            return true;
        }
        if ("off".equals(mode)) {
            return false;
        }
        return !(lowRam || FractalView.isLowMemory(totalMemory));
    }

    /** A monospace label in sp without font padding. */
    public static TextView makeLabel(Context ctx, String text, float sizeSp, int color) {
        TextView view = new TextView(ctx);
        view.setTypeface(getAppTypeface(ctx));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setText(text);
        // Dropping font padding makes the view's height follow the glyphs, so stacked labels line
        // up tightly.
        view.setIncludeFontPadding(false);
        return view;
    }

    /** Seconds (negative as 0) as h:mm:ss or mm:ss. */
    public static String formatSeconds(long seconds) {
        // Unlike formatDuration, minutes are not wrapped below an hour. Example: 3725 gives
        // "1:02:05", 59 gives "00:59", and -5 gives "00:00".
        long total = Math.max(0L, seconds);
        return total >= 3600L
                ? String.format(Locale.ROOT, "%d:%02d:%02d", total / 3600L, total / 60L % 60L, total % 60L)
                : String.format(Locale.ROOT, "%02d:%02d", total / 60L, total % 60L);
    }

    /** The ongoing keep-alive notification, creating its channel on API 26+ when missing. */
    public static Notification buildForegroundNotification(Context ctx) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // The channel is created only when absent, so later calls reuse it unchanged.
            if (nm != null && NotificationChannels.getOmarchyLinkChannel(nm) == null) {
                NotificationChannels.initialize();
                nm.createNotificationChannel(NotificationChannels.createOmarchyLinkChannel(ctx.getString(R.string.link_channel_name)));
            }
            builder = NotificationChannels.createOmarchyLinkNotification(ctx);
        } else {
            builder = new Notification.Builder(ctx).setPriority(Notification.PRIORITY_LOW);
        }
        // Ongoing, so the notification can't be swiped away while the service runs.
        return builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(ctx.getString(R.string.link_keepalive_title)).setOngoing(true).build();
    }

    /** Panel background: near-opaque theme background with the configured border width. */
    public static GradientDrawable panelBackground(Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ThemePalette.withAlpha(0.96f, ThemePalette.current().background));
        // The border is at least 1 unit before density scaling, so width 0 at density 2.0 still
        // draws 2 px.
        drawable.setStroke(Math.round(Math.max(1, TvSettings.loadCached(ctx).border) * density),
                ThemePalette.current().muted);
        return drawable;
    }

    /** The manual place name, else the city of the last location fix, else "". */
    public static String locationName(Context ctx, TvSettings s) {
        // Only the latitude decides whether the manual place is used.
        if (!Double.isNaN(s.weatherLat)) {
            return s.weatherPlace;
        }
        JSONObject geo = readJsonFile(new File(ctx.getFilesDir(), "geo.json"));
        return geo != null ? geo.optString("city", "") : "";
    }

    /** Schedules the next pending wake (active shift or unshown briefing, whichever
     *  future one comes first) as an alarm clock opening {@link ShiftActivity}. */
    public static void scheduleWakeAlarm(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        JSONObject state = TvSettings.readConfigJson(ctx);
        JSONObject shift = state.optJSONObject("shift");
        JSONObject briefing = state.optJSONObject("briefing");
        long briefingWake = 0L;
        long wake;
        // A shift wake counts only while the shift is active, and a briefing wake only while
        // unshown.
        if (shift != null && shift.optBoolean("active")) {
            wake = shift.optLong("wake");
        } else {
            wake = 0L;
        }
        if (briefing != null && !briefing.optBoolean("shown")) {
            briefingWake = briefing.optLong("wake");
        }
        // The briefing wins when it lies in the future and the shift wake is zero, past, or later.
        if (briefingWake > System.currentTimeMillis() && (wake <= System.currentTimeMillis() || briefingWake < wake)) {
            wake = briefingWake;
        }
        // Request code 41246 and the same intent match the alarm set below, so any earlier alarm
        // is cancelled even when nothing new gets scheduled.
        am.cancel(PendingIntent.getActivity(ctx, 41246, ShiftActivity.createIntent(ctx, true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // With no future wake, the alarm simply stays cancelled.
        if (wake <= System.currentTimeMillis()) {
            return;
        }
        try {
            // From API 31, exact alarms need permission. Without it nothing is scheduled, and a
            // permission revoked meanwhile throws SecurityException, which is ignored.
            if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(wake,
                        PendingIntent.getActivity(ctx, 41246, ShiftActivity.createIntent(ctx, true),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)),
                        PendingIntent.getActivity(ctx, 41246, ShiftActivity.createIntent(ctx, true),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        } catch (SecurityException ignored) {}
    }

    /** Reads the stream to its end, stopping once more than 64 KiB were collected. */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        // The cap is checked after each write, so up to one extra buffer can land. The result
        // holds at most 65 536 + 8 192 = 73 728 bytes. End of stream (-1) also stops the loop.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (true) {
            int read = in.read(buf);
            if (read > 0) {
                out.write(buf, 0, read);
                if (out.size() <= 65536) {
                    continue;
                }
            }
            return out.toByteArray();
        }
    }
}
