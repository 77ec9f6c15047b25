package com.dorravio.home;

import app.ui.SettingsAction;
import app.ui.ItemEventListener;
import app.ui.MenuActionRunnable;
import app.ui.OmarchyUtils;
import app.ui.ServerMessageHandler;
import app.ui.Navigator;
import app.ui.LinkService;
import app.ui.MenuBuilder;
import app.ui.ThemePalette;
import app.ui.UsageMetric;
import app.ui.Marker;
import app.ui.LinkPane;
import app.ui.TvSettings;
import app.ui.StatusOverlayView;
import app.ui.HomeUtils;
import app.web.Agent;
import app.web.StatusSnapshot;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.tv.TvContract;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements Navigator, Marker, ItemEventListener {
    public static String lastState;
    public static String statusText = "";

    public LinearLayout bottomBar;
    public boolean active;
    public boolean autoStart;
    public String lastPermissionState;
    public TvSettings cachedSettings;
    /** Elapsed-realtime stamp of the running update, for the overlay's elapsed seconds. */
    public long updateStartedAt;
    public boolean followsDrag;
    public FrameLayout container;
    public FocusFrameView focusFrame;
    public LinearLayout contentRows;
    public View overlayView;
    public TextView titleView;
    public TextView hintView;
    public float density;
    public TextView titleView2;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ServerMessageHandler keyListener = new ServerMessageHandler(this);
    public String lastHeaderText = "";
    public String updateId = "";
    public String updateName = "";
    public final ArrayList<View> history = new ArrayList<>();
    /** Re-posted once a second while agents are active. */
    public final MenuActionRunnable clockTick = new MenuActionRunnable(this, 3);

    /**
     * Prefer a live TV intent, then a TV input intent, then a generic channel view. The result is
     * null when none of them resolves.
     */
    public final Intent launchIntent() {
        Intent live = findLiveTvIntent();
        if (live != null) return live;
        Intent input = findTvInputIntent();
        if (input != null) return input;
        PackageManager pm = getPackageManager();
        Intent view = new Intent(Intent.ACTION_VIEW, TvContract.Channels.CONTENT_URI);
        return view.resolveActivity(pm) == null ? null : view;
    }

    /** Forwards text to the paired PC when {@link TvSettings#themeToPc} is on and a PC is connected. */
    public final void notifyTv(String text) {
        // This does nothing unless the theme-to-PC setting is on and a PC is connected.
        if (!TvSettings.loadCached(this).themeToPc || !LinkService.isPcConnected()) return;
        LinkService.notifyAgentText(text);
    }

    /**
     * NEW_TASK is added on every call. A missing or refused target returns false instead of
     * throwing.
     */
    public final boolean startIntentSafely(Intent intent) {
        if (intent == null) return false;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    /** The link service's address if it has one, else the first IPv4 address of the active network. */
    public final String localIpAddress() {
        String reported = LinkService.reportedLocalAddress();
        if (reported != null) return reported;
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null && cm.getActiveNetwork() != null) {
            LinkProperties props = cm.getLinkProperties(cm.getActiveNetwork());
            // A network without link properties gives null, with no fallback.
            if (props == null) return null;
            for (LinkAddress address : props.getLinkAddresses()) {
                // Only IPv4 is reported: the first IPv4 address wins, and IPv6 addresses are
                // skipped.
                if (address.getAddress() instanceof Inet4Address) {
                    return address.getAddress().getHostAddress();
                }
            }
        }
        return null;
    }

    /** Pushes the update's progress to the status overlay; a negative percent is left out. */
    public final void showUpdateProgress(int percent, String state, String stage, String line) {
        try {
            JSONObject status = new JSONObject().put("id", updateId).put("kind", "update").put("name", updateName)
                    .put("state", state).put("stage", stage).put("expectedS", 90)
                    .put("elapsedS", (SystemClock.elapsedRealtime() - updateStartedAt) / 1000L);
            if (percent >= 0) {
                status.put("pct", percent);
            }
            JSONArray tail = new JSONArray();
            if (line != null) {
                // Only the latest line goes into the tail, clipped to 120 characters.
                tail.put(line.length() > 120 ? line.substring(0, 120) : line);
            }
            StatusOverlayView.show(this, (FrameLayout) findViewById(R.id.overlay_container),
                    status.put("tail", tail), active);
        } catch (JSONException ignored) {}
    }

    public final MenuBuilder buildLiveTvMenu() {
        TvSettings settings = TvSettings.loadCached(this);
        MenuBuilder menu = new MenuBuilder(getString(R.string.live_tv_menu_title));
        String label = getString(R.string.live_tv_menu_toggle);
        menu.addToggle(label, getString(settings.liveTvEnabled ? R.string.state_on : R.string.state_off),
                new SettingsAction(this, settings, label, 11));
        if (launchIntent() == null) {
            menu.addNote(getString(R.string.live_tv_unavailable));
        }
        return menu;
    }

    /** Display name of a screensaver style key. */
    public final String screensaverLabel(String key) {
        if ("pulse".equals(key)) return "Omarchy Pulse";
        if ("aquarium".equals(key)) return "Omarchy Aquarium (homage)";
        if ("aquarium-classic".equals(key)) return "Aquarium Classic";
        if ("cinemarchy".equals(key)) return "CINEMARCHY";
        if ("radiomarchy".equals(key)) return getString(R.string.saver_radiomarchy);
        // Keys not listed here, including null, fall through to the default saver name.
        return getString("omarchy".equals(key) ? R.string.saver_omarchy
                : "original".equals(key) ? R.string.saver_original : R.string.saver_default);
    }

    public final void bindAgentsView(View agentView, TvSettings settings) {
        // Drop any pending tick first so each bind leaves at most one clock tick queued.
        handler.removeCallbacks(clockTick);
        TextView lw = agentView.findViewById(R.id.lines);
        if (!LinkService.hasPcs()) {
            // With no PC, the agents frame shows the hint only if agents were seen at some earlier
            // point.
            setViewVisible(agentView, settings.agentsAt > 0L);
            SpannableString hint = new SpannableString(getString(R.string.widgets_hint));
            hint.setSpan(new ForegroundColorSpan(ThemePalette.themeColor(0xffff9e64)), 0, hint.length(), 0);
            lw.setText(hint);
            return;
        }
        StatusSnapshot state = StatusSnapshot.fromJson(LinkService.getAgentState());
        ArrayList<Agent> agents = state.agents;
        boolean shown = state.enabled && !agents.isEmpty();
        if (!shown && agentView.hasFocus()) findViewById(R.id.menu).requestFocus();   // never strand focus
        setViewVisible(agentView, shown);
        if (!shown) return;
        long now = System.currentTimeMillis();
        SpannableStringBuilder out = new SpannableStringBuilder();
        for (Agent a : agents) {
            if (out.length() > 0) out.append('\n');
            // row marks the start of this agent's line, so spans can be placed relative to it.
            int row = out.length();
            String icon = HomeUtils.stateSymbol(a.state);
            out.append(colorLabel(HomeUtils.stateColor(a.state), icon)).append(' ');
            // Names are clipped and padded to exactly 10 columns so the detail column lines up
            // across agents.
            String label = String.format(Locale.ROOT, "%-10s", HomeUtils.truncate(10, a.name));
            out.append(colorLabel(TvSettings.loadCached(this).themeDim, label)).append(' ');
            String tail;
            if (a.idle) {
                tail = getString(R.string.widgets_idle);
            } else if (a.detail.isEmpty()) {
                int res;
                switch (a.state) {
                    case "done":
                        res = R.string.agent_state_done;
                        break;
                    case "error":
                        res = R.string.agent_state_error;
                        break;
                    case "waiting":
                        res = R.string.agent_state_waiting;
                        break;
                    case "thinking":
                        res = R.string.agent_state_thinking;
                        break;
                    case "running":
                        res = R.string.agent_state_running;
                        break;
                    default:
                        res = R.string.agent_state_other;
                        break;
                }
                tail = getString(res);
            } else {
                tail = a.detail;
            }
            String time = StatusSnapshot.formatDuration(state.liveElapsed(a, now));
            // The detail text takes a fixed 24 columns and the time is right-aligned in 3.
            out.append(String.format(Locale.ROOT, "%-24s", HomeUtils.truncate(24, tail))).append(' ');
            // on marks where the time starts, for the contrast colour and the end of the idle
            // highlight.
            int on = out.length();
            out.append(String.format(Locale.ROOT, "%3s", time));
            out.setSpan(new ForegroundColorSpan(ThemePalette.current().contrastText), on, out.length(), 0);
            if (a.idle) {
                out.setSpan(new BackgroundColorSpan(ThemePalette.withAlpha(0.16f, ThemePalette.current().yellow)), row, out.length(), 0);
                // This offset assumes the state icon is one character. Skipping the icon and its
                // space (row + 2), then the label and its space (+ 1), makes the yellow text cover
                // only the detail column and stop where the time begins. For example, with row 0
                // and a 10-character label it starts at 13.
                out.setSpan(new ForegroundColorSpan(ThemePalette.current().yellow), label.length() + (row + 2) + 1, on, 0);
            }
        }
        lw.setText(out);
        // Keep ticking only while the activity is active and some agent is still active. Otherwise
        // the loop stops until the next bind.
        if (active && state.hasActive()) handler.postDelayed(clockTick, 1000L);
    }

    /**
     * Inflates a bordered widget frame, tags it, and titles it {@code ─ title ─}.
     */
    public final View createHeaderRow(LinearLayout bar, Object tag, String title) {
        View v = getLayoutInflater().inflate(R.layout.widget_header, bar, false);
        ThemePalette.applyTheme(v);
        v.setBackground(makeBorder(
                OmarchyUtils.overlayColor(TvSettings.loadCached(this).transparency)));
        lastHeaderText = "";
        v.setTag(tag);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Separate horizontal widgets so adjacent frames never read as one joined box.
        ((LinearLayout.LayoutParams) v.getLayoutParams()).setMarginStart(
                (int) (density * 10.0f));
        ((TextView) v.findViewById(R.id.header_title)).setText("\u2500 " + title + " \u2500");
        return v;
    }

    public final void refreshViews() {
        if (bottomBar == null) return;
        TvSettings settings = TvSettings.loadCached(this);
        for (View v : history) {
            TextView lw = v.findViewById(R.id.lines);
            Object tag = v.getTag();
            long age = 0L;
            if (tag instanceof LinkPane) {
                LinkPane p = (LinkPane) tag;
                boolean conn = LinkService.hasPcs();
                long at = p.seenAt;
                // A pane that has never been seen falls back to the settings-wide widgets stamp.
                if (at <= 0L) at = settings.widgetsAt;
                // Both timestamps are in epoch seconds, so age is in seconds. With no timestamp at
                // all, age stays 0 and the pane never counts as stale.
                if (at > 0L) age = System.currentTimeMillis() / 1000L - at;
                int staleSec = p.staleSec;
                // While connected, a pane is hidden once its age passes twice staleSec. While
                // disconnected, it is hidden only in the "hide" offline mode. With staleSec 30,
                // the pane dims after 30 s and disappears after 60 s.
                v.setVisibility((conn ? age > staleSec * 2L : "hide".equals(settings.aiOfflineMode))
                        ? View.GONE : View.VISIBLE);
                lw.setAlpha(conn && age > staleSec ? 0.55f : 1f);
                int dim = settings.themeDim;
                SpannableStringBuilder out = new SpannableStringBuilder();
                if (!conn) {
                    out.append(getString(R.string.widgets_hint));
                    out.setSpan(new ForegroundColorSpan(ThemePalette.themeColor(0xffff9e64)),
                            0, out.length(), 0);
                }
                // The key column aligns the values; keys clip at 8 characters, values at 24.
                int keyCol = 0;
                // keyCol stays 0 when there are no rows or every key is empty. In that case no key
                // column or padding is written.
                for (String[] line : p.rows)
                    keyCol = Math.max(keyCol, Math.min(8, line[0].length()));
                for (String[] line : p.rows) {
                    if (out.length() > 0) out.append('\n');
                    String key = line[0].length() > 8 ? line[0].substring(0, 8) : line[0];
                    // Long values become 23 characters plus an ellipsis, so the value column never
                    // exceeds 24.
                    String value = line[1].length() > 24
                            ? line[1].substring(0, 23) + "\u2026" : line[1];
                    if (keyCol > 0)
                        out.append(colorLabel(dim, String.format(Locale.ROOT,
                                "%-" + keyCol + "s", key))).append(' ');
                    out.append(value);
                }
                lw.setText(out);
                continue;
            }
            // Any tag that is not a LinkPane is read as a String kind. Every kind not matched
            // below renders as weather.
            String kind = (String) tag;
            if ("agents".equals(kind)) {
                bindAgentsView(v, settings);
            } else if ("clock".equals(kind)) {
                Date date = new Date();
                String hm = DateFormat.getTimeFormat(this).format(date);
                String day = DateFormat.format(getString(R.string.calendar_header_format), date).toString();
                SpannableStringBuilder lines = new SpannableStringBuilder(hm);
                // The time is drawn four times larger, bold and dimmed. The date line after it
                // keeps the normal style.
                lines.setSpan(new RelativeSizeSpan(4f), 0, lines.length(), 0);
                lines.setSpan(new StyleSpan(Typeface.BOLD), 0, lines.length(), 0);
                lines.setSpan(new ForegroundColorSpan(TvSettings.loadCached(this).themeDim),
                        0, lines.length(), 0);
                lines.append('\n').append(day);
                lw.setText(lines);
            } else if ("ai".equals(kind)) {
                // Hide the AI widget only when all of these hold: hide offline mode, cached
                // accounts exist, a stamp exists and no PC is linked. With no accounts it stays
                // visible so the empty hint shows.
                v.setVisibility(("hide".equals(settings.aiOfflineMode)
                        && !settings.aiAccounts.isEmpty() && settings.aiAt > 0L && !LinkService.hasPcs())
                        ? View.GONE : View.VISIBLE);
                TvSettings cfg = TvSettings.loadCached(this);
                CharSequence text;
                if (cfg.aiAccounts.isEmpty()) {
                    SpannableString empty = new SpannableString(getString(R.string.ai_usage_empty));
                    text = empty;
                    empty.setSpan(new ForegroundColorSpan(
                            ThemePalette.themeColor(0xff7f88b3)), 0, empty.length(), 0);
                } else {
                    SpannableStringBuilder out = new SpannableStringBuilder();
                    long nowMs = System.currentTimeMillis();
                    List<UsageMetric> accounts = cfg.aiAccounts;
                    boolean staleAi = !accounts.isEmpty() && cfg.aiAt > 0L
                            && !LinkService.hasPcs();
                    if (staleAi) {
                        out.append(getString(R.string.ai_usage_stale));
                        out.setSpan(new ForegroundColorSpan(
                                ThemePalette.themeColor(0xffff9e64)), 0, out.length(), 0);
                    }
                    // The label column aligns the bars; labels clip at 8 characters.
                    int labelCol = 4;
                    for (UsageMetric m : accounts)
                        labelCol = Math.max(labelCol, Math.min(8, m.label.length()));
                    for (int j = 0; j < accounts.size(); j++) {
                        UsageMetric m = accounts.get(j);
                        if (out.length() > 0) out.append('\n');
                        String name = m.label.length() > 8
                                ? m.label.substring(0, 8) : m.label;
                        out.append(colorLabel(cfg.themeDim, String.format(Locale.ROOT,
                                "%-" + labelCol + "s", name))).append(' ');
                        double f = m.computeFraction();
                        if (f >= 0) {
                            // The bar has five cells, so a fraction of 0.72 fills round(3.6) = 4
                            // cells and is drawn orange. From 0.9 it is red, and below 0.7 it is
                            // green.
                            int filled = (int) Math.round(5 * f);
                            int color = f >= 0.9 ? ThemePalette.themeColor(0xfff7768e)
                                    : f >= 0.7 ? ThemePalette.themeColor(0xffff9e64)
                                    : ThemePalette.themeColor(0xff9ece6a);
                            out.append('[');
                            int s = out.length();
                            for (int k = 0; k < 5; k++) out.append(k < filled ? '\u25a0' : '\u25a1');
                            out.setSpan(new ForegroundColorSpan(color), s, out.length(), 0);
                            out.append("] ").append(String.format(Locale.ROOT,
                                    "%3d%%", Math.round(f * 100)));
                        } else {
                            // A fraction of -2 marks an amount with no known total.
                            double value = m.value;
                            String unit = m.unit;
                            // A NaN amount with no known total shows only "?". Any other negative
                            // fraction shows the bare amount without "/?".
                            if (f == -2.0) {
                                out.append(Double.isNaN(value) ? "?" : formatAmount(value, unit) + "/?");
                            } else {
                                out.append(formatAmount(value, unit));
                            }
                        }
                        // Everything after this point (the reset countdown) is greyed. A stale
                        // reset replaces that grey with the orange note.
                        int errStart = out.length();
                        // A start time still in the future is shown as a countdown until it is
                        // reached.
                        if (m.startMs > nowMs)
                            out.append(" \u21bb").append(formatAge(m.startMs - nowMs));
                        long end = m.endMs;
                        long since;
                        // An end time more than an hour (3,600,000 ms) in the past adds an orange
                        // "reset ago" note with the elapsed time.
                        if (end > 0 && (since = nowMs - end) > 3600000L) {
                            out.setSpan(new ForegroundColorSpan(ThemePalette.themeColor(0xff7f88b3)),
                                    errStart, out.length(), 0);
                            int s = out.length();
                            out.append(' ').append(
                                    getString(R.string.ai_usage_reset_ago, formatAge(since)));
                            out.setSpan(new ForegroundColorSpan(
                                    ThemePalette.themeColor(0xffff9e64)), s, out.length(), 0);
                        } else {
                            out.setSpan(new ForegroundColorSpan(ThemePalette.themeColor(0xff7f88b3)),
                                    errStart, out.length(), 0);
                        }
                    }
                    text = out;
                }
                lw.setText(text);
            } else if ("sysinfo".equals(kind)) {
                SpannableStringBuilder out = new SpannableStringBuilder();
                int dim = TvSettings.loadCached(this).themeDim;
                appendColoredRow(out, dim, getString(R.string.sysinfo_device),
                        "Android " + Build.VERSION.RELEASE);
                appendColoredRow(out, dim, getString(R.string.sysinfo_hardware), Build.MODEL);
                // Uptime is split from whole minutes: for example 125 minutes shows as 2 h 5 min.
                long minutes = SystemClock.elapsedRealtime() / 60000L;
                appendColoredRow(out, dim, getString(R.string.sysinfo_uptime),
                        getString(R.string.sysinfo_uptime_value,
                                (int) (minutes / 60L),
                                (int) (minutes % 60L)));
                ActivityManager am = getSystemService(ActivityManager.class);
                if (am != null) {
                    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(info);
                    // Shifting right by 20 converts bytes to MiB. Used memory is total minus
                    // available.
                    appendColoredRow(out, dim, getString(R.string.sysinfo_memory), getString(
                            R.string.memory_used_total,
                            (int) ((info.totalMem - info.availMem) >> 20),
                            (int) (info.totalMem >> 20)));
                }
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                out.append(colorLabel(dim, getString(R.string.sysinfo_display)))
                        .append("  ").append(dm.widthPixels + "x" + dm.heightPixels);
                lw.setText(out);
            } else {
                TvSettings cfg = TvSettings.loadCached(this);
                CharSequence text;
                // Without both coordinates no forecast is read. A NaN latitude or longitude means
                // no location has been set.
                if (Double.isNaN(cfg.weatherLat) || Double.isNaN(cfg.weatherLon)) {
                    text = getString(R.string.weather_no_location);
                } else {
                    JSONObject forecast = HomeUtils.readWeatherJson(this);
                    if (forecast == null) {
                        text = getString(R.string.weather_loading);
                    } else {
                        JSONObject current = forecast.optJSONObject("current");
                        JSONObject daily = forecast.optJSONObject("daily");
                        if (current == null) {
                            text = getString(R.string.weather_unavailable);
                        } else {
                            SpannableStringBuilder out = new SpannableStringBuilder();
                            String city = cfg.weatherPlace;
                            // The place name gets its own line only when one is set.
                            if (!city.isEmpty()) out.append(city).append('\n');
                            int tStart = out.length();
                            double temp = current.optDouble("temperature_2m");
                            boolean fahrenheit = cfg.useFahrenheit;
                            out.append(String.valueOf(HomeUtils.convertTemperature(temp, fahrenheit)))
                                    .append(fahrenheit ? "°F" : "°C");
                            out.setSpan(new RelativeSizeSpan(1.8f), tStart, out.length(), 0);
                            out.setSpan(new ForegroundColorSpan(cfg.themeDim), tStart, out.length(), 0);
                            int cond = current.optInt("weather_code");
                            out.append("  ").append(getString(HomeUtils.weatherIconRes(cond)));
                            if (daily != null && daily.optJSONArray("temperature_2m_max") != null) {
                                // Index 0 of each daily array is read as today's low and high.
                                int lo = (int) HomeUtils.convertTemperature(daily.optJSONArray("temperature_2m_min").optDouble(0), fahrenheit);
                                int hi = (int) HomeUtils.convertTemperature(daily.optJSONArray("temperature_2m_max").optDouble(0), fahrenheit);
                                out.append('\n').append(getString(R.string.weather_high_low, lo, hi));
                            }
                            int wind = (int) Math.round(current.optDouble("wind_speed_10m"));
                            out.append('\n').append(getString(R.string.weather_wind, wind));
                            text = out;
                        }
                    }
                }
                lw.setText(text);
            }
        }
    }

    /** Shows the active network: Ethernet, the Wi-Fi SSID, or none. */
    public final void updateNetworkLabel() {
        // This text remains only if a lookup throws, or if the network is neither Ethernet nor
        // Wi-Fi, or if the Wi-Fi name is unusable.
        String netLabel = getString(R.string.network_disconnected);
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network net = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
            if (caps == null) {
                // Having no active network or no capabilities counts as "none", which is distinct
                // from the default text.
                netLabel = getString(R.string.network_none);
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                netLabel = getString(R.string.network_ethernet);
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                WifiInfo wifi = wm == null ? null : wm.getConnectionInfo();
                String ssid = wifi == null ? null : wifi.getSSID();
                if (ssid != null) {
                    String clean = ssid.replace("\"", "").trim();
                    // SSID placeholders containing "unknown", or exactly "0x", are not shown. The
                    // label keeps its earlier value.
                    if (!clean.isEmpty() && !clean.contains("unknown") && !clean.equals("0x"))
                        netLabel = clean;
                }
            }
        } catch (Exception ignored) {}
        hintView.setText(netLabel);
    }

    /** True when the companion mode is selected and enabled. */
    public final boolean isCompanionMode() {
        TvSettings s = TvSettings.loadCached(this);
        // Both conditions are required: the voice key must be "companion" and the plugin flag must
        // be set.
        return "companion".equals(s.voiceKey) && s.grokbotPlugin;
    }
}
