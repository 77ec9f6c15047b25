package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.Utils;
import com.dorravio.home.R;
import app.decoder.SettingsMigrator;
import app.web.DebateException;
import app.web.PageException;
import app.web.ShiftException;
import app.web.ShiftUtil;

public final class TvSettings {
    public static TvSettings instance;

    /** Web apps configured by the user. */
    public final List<WebApp> webApps;
    /** Agent pages listed in the config. */
    public final List<AgentPage> agentPages;
    /** Cast mode; default off. */
    public final boolean castEnabled;
    /** The current wallpaper id. */
    public final String wallpaper;
    /** When true, picking a wallpaper also syncs it to the PC desktop. */
    public final boolean syncPcWallpaper;
    /** When true, picking a theme also applies it to the PC. */
    public final boolean themeToPc;
    /** PC power control toggle; default off. */
    public final boolean pcPower;
    /** Optional living providers. */
    public final boolean livingEnabled, livingNotes, livingGithub, livingRadar;
    public final String livingX;
    /** Wake-on-LAN target from link.pcWol; empty unless valid. */
    public final String pcMac, pcBroadcast;
    /**
     * Address every wake packet goes to besides pcBroadcast: link.pcWol.wakeAll, else
     * 255.255.255.255.
     */
    public final String pcWakeAll;
    /** Wallpaper intro toggle; default on. */
    public final boolean wallpaperIntro;
    /** Loop intro videos; default off. */
    public final boolean wallpaperLoop;
    /** True once the user picked the wallpaper (setWallpaper); a file path wallpaper is used only then. */
    public final boolean wallpaperPicked;
    /** Boot-flash style ("boot"/"wake"/"off"). */
    public final String bootScreen;
    /** Boot screen effects; default on. */
    public final boolean bootFx;
    /** Boot screen sound; default on. */
    public final boolean bootSound;
    /** Omafire screensaver sound; default off. */
    public final boolean omafireSound;
    /** Arcade game sound effects; default on. */
    public final boolean arcadeSound;
    /** Arcade games tint to the PC theme. Default off. */
    public final boolean arcadePcTheme;
    /** Share QR: live, boot-only, or off. */
    public final String shareQr;
    /** Random theme toggle; default on. */
    public final boolean randomTheme;
    /** Random wallpaper toggle. */
    public final boolean randomWallpaper;
    /** SpaceX TV plugin; default off. */
    public final boolean spacexTv;
    /** Grok Bot plugin; default on. */
    public final boolean grokbotPlugin;
    /** Radio plugin; default off. */
    public final boolean radioPlugin;
    /** Remote key that controls the radio, or off. */
    public final String radioKey;
    /** CRT-style filter: off, light or strong. */
    public final String retroCrt;
    /** OmaStorm plugin toggle. */
    public final boolean omastorm;
    /** Last Grok Bot message. */
    public final String grokbotMessage;
    /** Grok Bot identity from the plugin config. */
    public final String grokbotShortName, grokbotShape, grokbotMode, grokbotVersion;
    public final int grokbotFill;
    /** Companion overlay; needs the Grok Bot plugin. */
    public final boolean companionOverlay;
    public final String companionCorner;
    public final int companionOffsetX, companionOffsetY;
    public final String companionShape, companionColor;
    /** Companion size. */
    public final String companionSize;
    public final boolean companionBadge, companionAnim;
    public final String companionAgent;
    /** Anti burn-in shift; default on. */
    public final boolean antiBurnIn;
    /** off / theme / hybrid / video / cinema. */
    public final String ambilightMode;
    /** Optional custom ambilight host. */
    public final String ambilightHost;
    /** 0-100. */
    public final int ambilightBrightness;
    /** TV address for ambilight; default 127.0.0.1. */
    public final String ambilightTvIp;
    /** Wallpaper background level, 0 or more. */
    public final int wallpaperBg;
    /** Which pool re-roll picks from: "intros" only or "all". */
    public final String randomScope;
    /** The configured theme. */
    public final ThemePalette themeSpec;
    public final int themeDim;
    public final int themeMode;
    public final String logo;
    /** Screensaver art; pulse when there is no screensaver config. */
    public final String screensaverArt;
    /** Pulse scene; unknown values fall back to sphere. */
    public final String pulseScene;
    /** Pulse graphics level: auto, low, medium or high. */
    public final String pulseGraphics;
    /** Aircraft radius in nautical miles; 25 unless one of the listed larger values. */
    public final int planesNm;
    /** Pulse notice toggle; default off. */
    public final boolean pulseNotice;
    /** Agent alert toggle; default off. */
    public final boolean agentAlert;
    /** Minimum tier that alerts: "info" (every event), "warn", or "alert". */
    public final String agentAlertMin;
    /** Live corner: off, questions or live. */
    public final String liveCorner;
    /** True when the config has an ssBefore215 marker object. */
    public final boolean ssBefore215;
    /** Explicit per-panel toggles from the screensaver config. */
    public final Map<String, Boolean> pulsePanels;
    /** Earthquakes panel (default on) and OpenSky (default off). */
    public final boolean earthquakes, opensky;
    public final String screensaverMode;
    public final boolean clock, pcText, sound;
    /** UI scale: small, medium, or large. */
    public final String uiSize;
    public final float fontScale, tileScale;
    /** Shared visual grid: large/medium/small/compact → 4/5/6/7 columns. */
    public final String appSize;
    public final int appColumns, gaps, border, transparency;
    /** Wallpaper dim setting; default off. */
    public final String wallpaperDim;
    /** Screensaver size; default large. */
    public final String screensaverSize;
    /** Saver animation speed: slow / normal / fast. */
    public final String speed;
    /** System screensaver toggle; default off. */
    public final boolean systemSaver;
    /** Idle seconds before the screensaver: 0/60/150/300/600. Default 150. */
    public final int idleSec;
    /** Logo animation; default on. */
    public final boolean logoAnim;
    /** Text-only tiles; default off. */
    public final boolean textTiles;
    /** Home-screen widget toggles (all default on). */
    public final boolean homeGrokbot, homeWeather, homePc, homeAi, homeDeploys, homeTerm;
    /** Home racing tile; default off. */
    public final boolean racingHome;
    /** Racing screensaver panel. */
    public final boolean racingSaver;
    /** Racing bar, followed series and display timezone. */
    public final boolean racingBar;
    public final String racingTimezone;
    public final List<String> racingSeries;
    public final Map<Integer, KeyValue[]> keyBindings;
    public final boolean tvEnabled;
    /** Pane ids from the config. */
    public final List<String> panes;
    public final List<Integer> workspaceOrder;
    public final boolean workspaceNamed;
    public final Map<Integer, String> workspaceNames;
    /** Optional remote pane image URL. */
    public final String remotePaneUrl;
    public final int remoteRefreshSec;
    /** Id lists from the config. */
    public final List<String> hiddenIds, dockIds, order, pcHidden;
    public final List<LabeledValue> aiProviders;
    public final List<UsageMetric> aiAccounts;
    public final List<AiSource> aiSources;
    public final List<ChannelItem> shortcuts;
    public final List<LinkPane> linkPanes;
    public final String screensaverName;
    public final boolean linkEnabled, shareTheme, tailscale, notifySound, webSettings, barWeather;
    /** Weather coordinates; NaN when unset. */
    public final double weatherLat, weatherLon;
    public final String weatherPlace;
    /** True only for Fahrenheit; Celsius and other values keep the default. */
    public final boolean useFahrenheit;
    public final String keepAlive, aiOfflineMode, language, assistantProvider, assistantKey, voiceKey;
    /** Signature of the settings, excluding AI usage data and key bindings. */
    public final String settingsSignature;
    /** Signature of the AI usage data and link settings, excluding agents. */
    public final String linkSignature;
    public final boolean assistantTts;
    public final String promptUser, promptHost;
    public final JSONArray widgets;
    public final long widgetsAt, aiAt, agentsAt, loadedAt, widgetPageShowAt;
    public final int widgetPageCurrent, widgetPageRotateSec;
    public final String widgetNavPosition;
    public final String pcOverflow;
    public final boolean pcPanes;
    public final boolean pcShortcuts;
    public final JSONObject widgetConfig;
    /** Panel positions by panel id. */
    public final Map<String, int[]> panelPositions;

    public TvSettings(final Context context, final JSONObject json, final long loadedAt) {
        final Resources r = context.getResources();
        this.dockIds = readStringList(json, "dock", Arrays.asList(r.getStringArray(R.array.omarchy_default_dock)));
        this.hiddenIds = readStringList(json, "hidden", Arrays.asList(r.getStringArray(R.array.omarchy_default_hidden)));
        this.order = readStringList(json, "order", Collections.emptyList());
        this.language = json != null ? json.optString("language", "auto").trim() : "auto";
        this.panes = readStringList(json, "panes", Arrays.asList(r.getStringArray(R.array.workspace_panes)));
        final ArrayList<UsageMetric> providers = new ArrayList<>();
        final JSONArray providerArray = json != null ? json.optJSONArray("ai") : null;
        if (providerArray != null) for (int i = 0; i < providerArray.length() && providers.size() < 6; i++) {
            final JSONObject item = providerArray.optJSONObject(i);
            if (item == null || item.optString("name").trim().isEmpty()) continue;
            final UsageMetric meter = new UsageMetric(item.optString("name").trim(), item.has("used") ? (item.isNull("used") ? Double.NaN : item.optDouble("used", Double.NaN)) : 0, item.has("limit") ? (item.isNull("limit") ? Double.NaN : item.optDouble("limit", Double.NaN)) : 0, item.optString("unit", "").trim(), toEpochMillis(item.opt("resetsAt")), toEpochMillis(item.opt("updatedAt")));
            item.optString("detail", "");
            // Optional remaining fraction reported by the source.
            if (item.has("percentRemaining") && !item.isNull("percentRemaining")) meter.fixedFraction = item.optDouble("percentRemaining", Double.NaN);
            providers.add(meter);
        }
        aiAccounts = Collections.unmodifiableList(providers);
        final ArrayList<AiSource> aiSources = new ArrayList<>();
        final JSONArray aiSourceArray = json != null ? json.optJSONArray("aiSources") : null;
        if (aiSourceArray != null) for (int i = 0; i < aiSourceArray.length() && aiSources.size() < 16; i++) {
            final JSONObject item = aiSourceArray.optJSONObject(i);
            if (item != null && !item.optString("id").isEmpty()) aiSources.add(new AiSource(
                item.optString("id"), item.optString("name", item.optString("id")),
                item.optBoolean("enabled"), item.optBoolean("available", true)));
        }
        this.aiSources = Collections.unmodifiableList(aiSources);
        final JSONObject link = json != null ? json.optJSONObject("link") : null;
        this.screensaverName = link != null ? link.optString("screensaver", "") : "";
        final ArrayList<LinkPane> panes = new ArrayList<>();
        final JSONArray paneArray = link != null ? link.optJSONArray("panes") : null;
        if (paneArray != null) for (int i = 0; i < paneArray.length() && panes.size() < 8; i++) {
            final JSONObject item = paneArray.optJSONObject(i);
            if (item == null || item.optString("id").isEmpty()) continue;
            final ArrayList<String[]> lines = new ArrayList<>();
            final JSONArray lineArray = item.optJSONArray("lines");
            for (int l = 0; lineArray != null && l < lineArray.length() && lines.size() < 8; l++) {
                final JSONObject line = lineArray.optJSONObject(l);
                if (line != null) lines.add(new String[]{line.optString("label", ""), line.optString("value", "")});
            }
            panes.add(new LinkPane(item.optString("id"), item.optString("title", item.optString("id")),
                item.optInt("ttl", 180), lines, Math.max(0, item.optLong("at", 0))));
        }
        this.linkPanes = Collections.unmodifiableList(panes);
        final ArrayList<ChannelItem> shortcuts = new ArrayList<>();
        final JSONArray shortcutArray = link != null ? link.optJSONArray("shortcuts") : null;
        if (shortcutArray != null) for (int i = 0; i < shortcutArray.length() && shortcuts.size() < 16; i++) {
            final ChannelItem item = parseShortcut(shortcutArray.optJSONObject(i));
            if (item != null) shortcuts.add(item);
        }
        this.shortcuts = Collections.unmodifiableList(shortcuts);
        widgetsAt = link != null ? link.optLong("widgetsAt", 0) : 0;
        final JSONArray stored = json != null ? json.optJSONArray("widgets") : null;
        widgets = stored == null ? new JSONArray() : stored;
        final JSONObject oldWidgetConfig = new JSONObject();
        try {
            oldWidgetConfig.put("widgets", widgets);
            final JSONArray pages = json != null ? json.optJSONArray("widgetPages") : null;
            if (pages != null) oldWidgetConfig.put("widgetPages", pages);
        } catch (final JSONException ignored) {
        }
        this.widgetConfig = oldWidgetConfig;
        widgetPageCurrent = json != null ? json.optInt("widgetPageCurrent", 0) : 0;
        widgetPageShowAt = json != null ? json.optLong("widgetPageShowAt", 0) : 0;
        widgetPageRotateSec = json != null
            ? Math.max(0, Math.min(3600, json.optInt("widgetPageRotateSec", 0))) : 0;
        widgetNavPosition = json != null && "top".equals(json.optString("widgetNavPosition"))
            ? "top" : "bottom";
        final JSONObject pcWidgets = json != null ? json.optJSONObject("pcWidgets") : null;
        pcPanes = pcWidgets == null || pcWidgets.optBoolean("panes", true);
        pcShortcuts = pcWidgets == null || pcWidgets.optBoolean("shortcuts", true);
        pcOverflow = pcWidgets != null && "skip".equals(pcWidgets.optString("overflow"))
            ? "skip" : "row2";
        pcHidden = readStringList(pcWidgets, "hidden", Collections.emptyList());
        linkEnabled = link == null || link.optBoolean("enabled", true);
        shareTheme = link == null || link.optBoolean("shareTheme", true);
        tailscale = link != null && link.optBoolean("tailscale", false);
        notifySound = link == null || link.optBoolean("notifySound", true);
        webSettings = link != null && link.optBoolean("webSettings", false);
        final Object rawKeepAlive = link == null ? null : link.opt("keepAlive");
        keepAlive = Boolean.TRUE.equals(rawKeepAlive) || "on".equals(rawKeepAlive)
            ? "on"
            : Boolean.FALSE.equals(rawKeepAlive) || "off".equals(rawKeepAlive)
            ? "off"
            : "auto";
        ShiftUtil.enabled = tailscale;
        final JSONObject aiPane = json != null ? json.optJSONObject("aiPane") : null;
        aiOfflineMode = aiPane != null && "hide".equals(aiPane.optString("offline"))
            ? "hide" : "stale";
        aiAt = json != null ? json.optLong("aiAt", 0) : 0;
        final StringBuilder settingsSignature = new StringBuilder();
        // Every setting except the AI usage data and key bindings; the link object counts
        // only through its enabled flag.
        if (json != null) for (final java.util.Iterator<String> keys = json.keys(); keys.hasNext();) {
            final String key = keys.next();
            if (key.equals("ai") || key.equals("aiAt") || key.equals("aiSources")
                || key.equals("keys")) continue;
            Object value = json.opt(key);
            if (key.equals("link") && value instanceof JSONObject) {
                final Object enabled = ((JSONObject) value).opt("enabled");
                value = enabled;
            }
            settingsSignature.append(key).append('=').append(value).append('\u0001');
        }
        this.settingsSignature = settingsSignature.toString();
        final JSONObject agentLink = json != null ? json.optJSONObject("link") : null;
        agentsAt = agentLink != null ? agentLink.optLong("agentsAt", 0) : 0;
        final StringBuilder linkSignature = new StringBuilder();
        if (json != null) linkSignature
            .append(json.opt("ai")).append('\u0001')
            .append(json.opt("aiAt")).append('\u0001')
            .append(json.opt("aiSources")).append('\u0001');
        if (agentLink != null) for (final java.util.Iterator<String> keys = agentLink.keys();
            keys.hasNext();) {
            final String key = keys.next();
            if (key.equals("agents") || key.equals("agentsAt")) continue;
            linkSignature.append(key).append('=').append(agentLink.opt(key)).append('\u0001');
        }
        this.linkSignature = linkSignature.toString();
        // Web apps: Grok Bot + X as the defaults when config.webapps is absent.
        final ArrayList<WebApp> web = new ArrayList<>();
        final JSONArray webArray = json != null ? json.optJSONArray("webapps") : null;
        if (webArray == null) {
            web.add(new WebApp("grok-bot", "Grok Bot", "https://grok.com",
                "G", "desktop"));
            web.add(new WebApp("x", "X", "https://x.com", "", "mobile"));
        } else {
            final Set<String> seen = new HashSet<>();
            for (int i = 0; i < webArray.length() && web.size() < 50; i++) {
                final JSONObject item = webArray.optJSONObject(i);
                if (item == null) continue;
                final String itemUrl = item.optString("url").trim();
                final String name = item.optString("name").trim();
                if (!(itemUrl.startsWith("https://") || itemUrl.startsWith("http://")) || name.isEmpty()) continue;
                final String id = slugify(item.optString("id", name));
                if (!seen.add(id)) continue; // dock "web:<id>" ids stay unambiguous
                web.add(new WebApp(id, name, itemUrl,
                    item.optString("icon", "").trim(),
                    "desktop".equals(item.optString("ua")) ? "desktop" : "mobile"));
            }
        }
        this.webApps = Collections.unmodifiableList(web);
        this.agentPages = Collections.unmodifiableList(readAgentPages(json));
        final ArrayList<LabeledValue> aiProviderList = new ArrayList<>();
        final JSONArray liveProviders = json != null && json.optJSONObject("link") != null
            ? json.optJSONObject("link").optJSONArray("aiProviders") : null;
        if (liveProviders != null) {
            for (int i = 0; i < liveProviders.length() && aiProviderList.size() < 16; i++) {
                final JSONObject account = liveProviders.optJSONObject(i);
                if (account != null && !account.optString("id").isEmpty()) {
                    aiProviderList.add(new LabeledValue(account.optString("id"),
                        account.optString("name", account.optString("id")),
                        account.optString("provider", "")));
                }
            }
        }
        this.aiProviders = Collections.unmodifiableList(aiProviderList);
        final JSONObject assistant = json != null ? json.optJSONObject("assistant") : null;
        assistantProvider = assistant != null ? assistant.optString("provider", "") : "";
        assistantTts = assistant != null && assistant.optBoolean("tts", false);
        assistantKey = assistant != null ? assistant.optString("key", "none") : "none";
        final String storedVoiceKey = json != null
            ? json.optString("voiceKey", "companion") : "companion";
        voiceKey = "assistant".equals(storedVoiceKey) || "launcher".equals(storedVoiceKey)
            ? storedVoiceKey : "companion";
        this.keyBindings = Collections.unmodifiableMap(readKeyBindings(
            json != null ? json.optJSONObject("keys") : null, new SettingsMigrator(4)
        ));
        final JSONObject tv = json != null ? json.optJSONObject("tv") : null;
        tvEnabled = tv == null || tv.optBoolean("enabled", true);
        final JSONObject workspaces = json != null ? json.optJSONObject("workspaces") : null;
        workspaceOrder = Collections.unmodifiableList(readWorkspaceOrder(workspaces));
        workspaceNamed = workspaces != null && "names".equals(workspaces.optString("labels"));
        workspaceNames = Collections.unmodifiableMap(readWorkspaceNames(workspaces));
        final JSONObject remotePanes = json != null ? json.optJSONObject("remotePanes") : null;
        final String configuredRemoteUrl = remotePanes != null
            ? remotePanes.optString("url", "").trim() : "";
        remotePaneUrl = RemotePaneUtils.isAllowedImageUrl(configuredRemoteUrl)
            ? configuredRemoteUrl : "";
        remoteRefreshSec = remotePanes != null
            ? (int) clamp(remotePanes.optInt("refreshSec", 300), 300f, 86400f)
            : 300;
        barWeather = json != null && json.optBoolean("barWeather", false);
        final JSONObject weatherConfig = json != null ? json.optJSONObject("weather") : null;
        weatherLat = weatherConfig != null ? weatherConfig.optDouble("lat", Double.NaN) : Double.NaN;
        weatherLon = weatherConfig != null ? weatherConfig.optDouble("lon", Double.NaN) : Double.NaN;
        weatherPlace = weatherConfig != null ? weatherConfig.optString("place", "") : "";
        // "F" opts the temperatures into Fahrenheit; "C"/missing/other keeps Celsius.
        // Compared case-insensitively so a hand-edited "f" still converts.
        useFahrenheit = json != null && "F".equalsIgnoreCase(json.optString("tempUnit", "C").trim());
        // A missing id falls back to the default wallpaper; a present id, even empty, is kept.
        final String defaultWallpaper = context.getString(R.string.wallpaper_default_id).trim();
        wallpaper = json != null ? json.optString("wallpaper", defaultWallpaper).trim() : defaultWallpaper;
        syncPcWallpaper = json != null && json.optBoolean("syncPcWallpaper", false);
        themeToPc = json != null && json.optBoolean("themeToPc", false);
        pcPower = json != null && json.optBoolean("pcPower", false);
        final JSONObject living = json != null ? json.optJSONObject("living") : null;
        livingEnabled = living != null && living.optBoolean("enabled", false);
        livingNotes = living != null && living.optBoolean("notes", false);
        livingGithub = living == null || living.optBoolean("github", true);
        livingRadar = living != null && living.optBoolean("radar", false);
        final String liveX = living != null ? living.optString("x", "off") : "off";
        livingX = "notify".equals(liveX) || "api".equals(liveX) ? liveX : "off";
        final JSONObject wol = json != null && json.optJSONObject("link") != null
            ? json.optJSONObject("link").optJSONObject("pcWol") : null;
        pcMac = wol != null && RemotePaneUtils.parseMacAddress(wol.optString("mac", "")) != null
            ? wol.optString("mac") : "";
        final String sharedBroadcast = wol != null ? wol.optString("broadcast", "") : "";
        pcBroadcast = sharedBroadcast == null || !sharedBroadcast.matches(
            "^(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}$")
            ? "" : sharedBroadcast;
        final String wakeAll = wol != null ? wol.optString("wakeAll", "") : "";
        pcWakeAll = wakeAll.matches("^(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}$")
            ? wakeAll : "255.255.255.255";
        // snake_case key wins, camelCase is the fallback; default true.
        wallpaperIntro = json == null || json.optBoolean("wallpaper_intro",
                json.optBoolean("wallpaperIntro", true));
        // Off by default.
        wallpaperLoop = json != null && json.optBoolean("wallpaperLoop", false);
        wallpaperPicked = json != null && json.optBoolean("wallpaperPicked", false);
        bootScreen = normalizeBootScreen(json != null ? json.optString("bootScreen", "boot") : "boot");
        bootFx = json == null || json.optBoolean("bootFx", true);
        bootSound = json == null || json.optBoolean("bootSound", true);
        omafireSound = json != null && json.optBoolean("omafireSound", false);
        arcadeSound = json == null || json.optBoolean("arcadeSound", true);
        arcadePcTheme = json != null && json.optBoolean("arcadePcTheme", false);
        final String shareQrMode = json != null ? json.optString("shareQr", "live") : "live";
        shareQr = "off".equals(shareQrMode) || "boot".equals(shareQrMode) ? shareQrMode : "live";
        // snake_case canonical, camel-case read-only fallback (mirror of wallpaper_intro).
        randomTheme = json == null || json.optBoolean("random_theme",
                json.optBoolean("randomTheme", true));
        randomWallpaper = json == null || json.optBoolean("random_wallpaper",
                json.optBoolean("randomWallpaper", true));
        final JSONObject plugins = json != null ? json.optJSONObject("plugins") : null;
        spacexTv = plugins != null && plugins.has("spacexTv") && plugins.optBoolean("spacexTv");
        grokbotPlugin = plugins == null || plugins.optBoolean("grokbot", true);
        radioPlugin = plugins != null && plugins.optBoolean("radio", false);
        final String storedRadioKey = json != null && json.optJSONObject("radio") != null
            ? json.optJSONObject("radio").optString("key", "off") : "off";
        radioKey = Arrays.asList("red", "green", "yellow", "blue", "play_pause")
            .contains(storedRadioKey) ? storedRadioKey : "off";
        final String storedRetroCrt = plugins != null ? plugins.optString("retroCrt", "off") : "off";
        retroCrt = "light".equals(storedRetroCrt) || "strong".equals(storedRetroCrt)
            ? storedRetroCrt : "off";
        omastorm = plugins != null && plugins.optBoolean("omastorm", false);
        grokbotMessage = plugins != null ? plugins.optString("grokbotMessage", "") : "";
        final JSONObject grokbotBot = plugins != null ? plugins.optJSONObject("grokbotBot") : null;
        grokbotShortName = grokbotBot != null
            ? grokbotBot.optString("shortName", grokbotBot.optString("name", "")) : "";
        grokbotShape = grokbotBot != null ? grokbotBot.optString("shape", "bean") : "bean";
        grokbotMode = grokbotBot != null ? grokbotBot.optString("mode", "offline") : "offline";
        grokbotVersion = grokbotBot != null && !grokbotBot.isNull("version")
            ? grokbotBot.optString("version", "") : "";
        int receivedFill = 0;
        try {
            final String hex = grokbotBot != null ? grokbotBot.optString("fill", "") : "";
            if (hex.matches("#[0-9A-Fa-f]{6}")) receivedFill
                = 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
        } catch (final NumberFormatException ignored) {
        }
        grokbotFill = receivedFill;
        // The toggle sits under Grok Bot, so turning the parent off cannot creep in via defaults.
        companionOverlay = grokbotPlugin && (plugins == null
            || plugins.optBoolean("companionOverlay", true));
        companionCorner = OmarchyUtils.normalizeCorner(plugins != null
            ? plugins.optString("companionCorner", "bottom-right") : "bottom-right");
        companionOffsetX = Math.max(0, Math.min(240,
            plugins != null ? plugins.optInt("companionOffsetX", 0) : 0));
        companionOffsetY = Math.max(0, Math.min(240,
            plugins != null ? plugins.optInt("companionOffsetY", 0) : 0));
        final String storedShape = plugins != null ? plugins.optString("companionShape", "").trim() : "";
        companionShape = ColorUtils.isKnownPaletteName(storedShape)
            ? ColorUtils.canonicalPaletteName(storedShape) : "";
        final String storedColor = plugins != null ? plugins.optString("companionColor", "").trim() : "";
        final int colorIndex = ColorUtils.colorIndex(storedColor);
        companionColor = colorIndex >= 0 ? ColorUtils.colorNames[colorIndex] : "";
        companionSize = OmarchyUtils.normalizeSize(
            plugins != null ? plugins.optString("companionSize", "medium") : "medium");
        companionBadge = plugins == null || plugins.optBoolean("companionBadge", true);
        companionAnim = plugins == null || plugins.optBoolean("companionAnim", true);
        companionAgent = plugins != null
            && "ask".equals(plugins.optString("companionAgent", "grokbot")) ? "ask" : "grokbot";
        // A missing key defaults to on; explicit false stays off.
        antiBurnIn = json == null || json.optBoolean("anti_burn_in",
            json.optBoolean("antiBurnIn", true));
        final String storedAmbilight = json != null
            ? json.optString("ambilight_mode", json.optString("ambilightMode", "off")).trim()
            : "off";
        ambilightMode = "theme".equals(storedAmbilight) || "hybrid".equals(storedAmbilight)
            || "video".equals(storedAmbilight) || "cinema".equals(storedAmbilight)
            ? storedAmbilight : "off";
        ambilightHost = json != null
            ? json.optString("ambilight_host", json.optString("ambilightHost", "")).trim() : "";
        ambilightBrightness = json != null
            ? Math.max(0, Math.min(100, json.optInt("ambilight_brightness", 70))) : 70;
        final String renderer = json != null
            ? json.optString("ambilight_tv_ip", "127.0.0.1").trim() : "127.0.0.1";
        ambilightTvIp = renderer.matches("[0-9A-Za-z.:-]{1,64}") ? renderer : "127.0.0.1";
        wallpaperBg = json != null ? Math.max(0, json.optInt("wallpaper_bg", 0)) : 0;
        randomScope = json != null && "all".equals(json.optString("randomScope", "intros"))
            ? "all" : "intros";
        JSONObject theme = json != null ? json.optJSONObject("theme") : null;
        // Back-compat: a bare theme string is the theme's name.
        if (theme == null && json != null && json.opt("theme") instanceof String) {
            try {
                theme = new JSONObject().put("name", json.optString("theme", "last-horizon"));
            } catch (final Exception ignored) {
            }
        }
        themeSpec = ThemePalette.fromConfig(context, theme);
        themeDim = themeSpec.accent;
        themeMode = themeSpec.brightMagenta;
        final JSONObject saver = json != null ? json.optJSONObject("screensaver") : null;
        final String defaultLogo = context.getString(R.string.launcher_logo).trim();
        logo = json != null ? json.optString("logo", defaultLogo).trim() : defaultLogo;
        // A missing "art" follows the older "mode" key: Aquarium when the mode is absent or
        // Aquarium, otherwise the logo.
        final String legacyMode = saver == null || !saver.has("mode")
            || "aquarium".equals(saver.optString("mode"))
                ? "aquarium"
                : logo;
        screensaverArt = saver != null ? saver.optString("art", legacyMode).trim() : "pulse";
        final boolean aquariumArt = "aquarium".equals(screensaverArt)
            || "aquarium-classic".equals(screensaverArt);
        final String storedMode = saver != null
            ? saver.optString("mode", aquariumArt ? "aquarium" : "logo").trim() : "pulse";
        screensaverMode = "pulse".equals(screensaverArt) ? "pulse"
            : aquariumArt ? "aquarium" : storedMode;
        final String storedScene = saver != null ? saver.optString("pulseScene", "sphere") : "sphere";
        pulseScene = Arrays.asList("sphere", "skyline", "orbit", "calm", "hacker", "noir", "mars",
                "monolith").contains(storedScene) ? storedScene : "sphere";
        final String graphics = saver != null ? saver.optString("pulseGraphics", "auto") : "auto";
        pulseGraphics = Arrays.asList("low", "medium", "high").contains(graphics)
            ? graphics : "auto";
        final int defaultNm = saver != null ? saver.optInt("planesNm", 25) : 25;
        planesNm = defaultNm == 50 || defaultNm == 100 || defaultNm == 150
            || defaultNm == 200 || defaultNm == 250 ? defaultNm : 25;
        pulseNotice = json != null && json.optBoolean("pulseNotice", false);
        agentAlert = json != null && json.optBoolean("agentAlert", false);
        final String alertMin = json != null ? json.optString("agentAlertMin", "info") : "info";
        agentAlertMin = "warn".equals(alertMin) || "alert".equals(alertMin) ? alertMin : "info";
        final String storedLiveCorner = json != null
            ? json.optString("liveCorner", "off") : "off";
        liveCorner = "questions".equals(storedLiveCorner) || "live".equals(storedLiveCorner)
            ? storedLiveCorner : "off";
        ssBefore215 = json != null && json.optJSONObject("ssBefore215") != null;
        final JSONObject panels = saver != null ? saver.optJSONObject("pulsePanels") : null;
        final Map<String, Boolean> panelDefaults = new HashMap<>();
        // Absent key = default for THAT key only.
        for (final String key : pulsePanelKeys) {
            if (panels != null && panels.has(key))
                panelDefaults.put(key, panels.optBoolean(key, true));
        }
        pulsePanels = Collections.unmodifiableMap(panelDefaults);
        earthquakes = panelDefaults.containsKey("earthquakes")
            ? panelDefaults.get("earthquakes")
            : saver == null || saver.optBoolean("earthquakes", true);
        opensky = saver != null && saver.optBoolean("opensky", false);
        clock = saver != null ? saver.optBoolean("clock",
            r.getBoolean(R.bool.saver_clock_default)) : r.getBoolean(R.bool.saver_clock_default);
        pcText = saver == null || saver.optBoolean("pcText", true);
        sound = saver == null
            || saver.optBoolean("sound", json == null || json.optBoolean("saverSound", true));
        uiSize = json != null ? json.optString("uiSize", "medium").trim() : "medium";
        final JSONObject geometry = json != null ? json.optJSONObject("geometry") : null;
        fontScale = clamp((float) (geometry != null ? geometry.optDouble("fontScale", 1) : 1), 0.8f, 1.4f);
        tileScale = clamp((float) (geometry != null ? geometry.optDouble("tileScale", 1) : 1), 0.8f, 1.1f);
        final int defaultColumns = Math.max(4, Math.min(7, r.getInteger(R.integer.home_columns)));
        final String storedAppSize = geometry != null ? geometry.optString("appSize", "").trim() : "";
        final int sizeColumnIndex = Arrays.asList(appSizes).indexOf(storedAppSize);
        appSize = sizeColumnIndex < 0 ? appSizes[defaultColumns - 4] : storedAppSize;
        appColumns = sizeColumnIndex >= 0 ? sizeColumnIndex + 4 : defaultColumns;
        gaps = (int) clamp(geometry != null ? geometry.optInt("gaps", 5) : 5, 0, 20);
        border = (int) clamp(geometry != null ? geometry.optInt("border", 2) : 2, 1, 4);
        transparency = (int) clamp(geometry != null ? geometry.optInt("transparency", 25) : 25, 5, 60);
        wallpaperDim = geometry != null ? geometry.optString("wallpaperDim", "off") : "off";
        screensaverSize = saver != null ? saver.optString("size", "large").trim() : "large";
        final String speedValue = saver != null ? saver.optString("speed", "normal").trim().toLowerCase(Locale.ROOT) : "normal";
        speed = "slow".equals(speedValue) || "fast".equals(speedValue) ? speedValue : "normal";
        final int defaultIdleMin = saver != null ? saver.optInt("idleMin", 5) : 5;
        systemSaver = saver != null && saver.optBoolean("system", false);
        final int defaultIdleSec = saver != null ? saver.optInt("idleSec", 150) : 150;
        idleSec = defaultIdleSec == 0 || defaultIdleSec == 60 || defaultIdleSec == 150
            || defaultIdleSec == 300 || defaultIdleSec == 600 ? defaultIdleSec : 150;
        logoAnim = json == null || json.optBoolean("logoAnim", true);
        textTiles = json != null && json.optBoolean("textTiles", false);
        final JSONObject home = json != null ? json.optJSONObject("homeWidgets") : null;
        homeGrokbot = home == null || home.optBoolean("grokbot", true);
        homeWeather = home == null || home.optBoolean("weather", true);
        homePc = home == null || home.optBoolean("pc", true);
        homeAi = home == null || home.optBoolean("ai", true);
        homeDeploys = home == null || home.optBoolean("deploys", true);
        homeTerm = home == null || home.optBoolean("term", true);
        racingHome = home != null && home.optBoolean("racing", false);
        final JSONObject racing = json != null ? json.optJSONObject("racing") : null;
        racingBar = racing != null && racing.optBoolean("bar", false);
        racingTimezone = racing == null || racing.optString("timezone", "").trim().isEmpty()
            ? "" : racing.optString("timezone").trim();
        // Stored series; absent = both defaults. An explicit empty array follows nothing.
        final ArrayList<String> racingIds = new ArrayList<>();
        final JSONArray racingArray = racing != null ? racing.optJSONArray("series") : null;
        for (int i = 0; racingArray != null && i < racingArray.length(); i++) {
            final String id = racingArray.optString(i);
            if (RacingSchedule.isKnownSeries(id) && !racingIds.contains(id)) racingIds.add(id);
        }
        if (racingArray == null) {
            racingIds.add("f1");
            racingIds.add("motogp");
        }
        racingSeries = Collections.unmodifiableList(racingIds);
        // The Pulse panel map wins, including a deliberate false; then the saver's own key,
        // then the home tile.
        racingSaver = panelDefaults.containsKey("racing")
            ? panelDefaults.get("racing")
            : saver != null && saver.has("racing") ? saver.optBoolean("racing") : racingHome;
        final java.util.HashMap<String, int[]> pos = new java.util.HashMap<>();
        final JSONObject panelPosJson = json != null ? json.optJSONObject("panelPos") : null;
        if (panelPosJson != null) {
            for (final java.util.Iterator<String> it = panelPosJson.keys(); it.hasNext(); ) {
                final String key = it.next();
                final JSONArray xy = panelPosJson.optJSONArray(key);
                if (xy != null && xy.length() == 2)
                    pos.put(key, new int[]{xy.optInt(0), xy.optInt(1)});
            }
        }
        panelPositions = Collections.unmodifiableMap(pos);
        final JSONObject cast = json != null ? json.optJSONObject("cast") : null;
        castEnabled = cast != null && cast.optBoolean("enabled", false);
        final JSONObject prompt = json != null ? json.optJSONObject("prompt") : null;
        promptUser = sanitizeOrDefault(prompt != null ? prompt.optString("user", "") : "", "user");
        promptHost = sanitizeOrDefault(prompt != null ? prompt.optString("host", "") : "", "dorravio");
        final ArrayList<String> visibleWidgets = new ArrayList<>();
        // Widget entries are string ids or objects with an enable flag; both are honored.
        final JSONArray widgetArray = json != null ? json.optJSONArray("widgets") : null;
        if (widgetArray != null) for (int i = 0; i < widgetArray.length(); i++) {
            final Object entry = widgetArray.opt(i);
            if (entry instanceof JSONObject) {
                final JSONObject object = (JSONObject) entry;
                if (object.optBoolean("enabled", true) && !object.optString("id").isEmpty())
                    visibleWidgets.add(object.optString("id"));
            } else if (entry instanceof String) {
                visibleWidgets.add((String) entry);
            }
        } else {
            visibleWidgets.addAll(Arrays.asList("omarchy.menu", "omarchy.workspaces",
                "omarchy.clock", "dorravio.inputs", "omarchy.network", "dorravio.settings"));
        }
        Collections.unmodifiableList(visibleWidgets);
        this.loadedAt = loadedAt;
    }

    public static final String[] pressKinds = {"single", "double", "triple", "long"}, actionNames = {
            "walker", "voice", "home", "ask", "menu", "screensaver", "next-theme", "cinemarchy",
            "radio", "arcade", "grokbot", "terminal", "office", "workspace-1", "workspace-2",
            "workspace-3", "workspace-4", "workspace-5"
    };

    public static String normalizeBootScreen(final String storedValue) {
        final String value = storedValue == null ? "" : storedValue.trim().toLowerCase(Locale.ROOT);
        return "wake".equals(value) || "off".equals(value) ? value : "boot";
    }

    public static float clamp(final float value, final float min, final float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static void setThemeFromTv(final String id, final JSONObject out) throws JSONException {
        final JSONObject theme = new JSONObject();
        theme.put("name", id);
        theme.put("source", "tv");
        out.put("theme", theme);
        out.put("random_theme", false);
    }

    public static void setWallpaper(
            final JSONObject out, final String id, final int bg
    ) throws JSONException {
        out.put("wallpaperPicked", true);
        out.put("wallpaper", id);
        out.put("wallpaper_bg", bg);
        out.put("random_wallpaper", false);
    }

    public final boolean isPulsePanelEnabled(final String key) {
        final Boolean configured = pulsePanels.get(key);
        if (configured != null) return configured;
        if ("earthquakes".equals(key)) return earthquakes;
        return !"racing".equals(key) || racingSaver;
    }

    /** Shell position to its workspace id; 0 when out of range. */
    public final int workspaceAt(final int position) {
        return position >= 1 && position <= workspaceOrder.size()
                ? workspaceOrder.get(position - 1) : 0;
    }

    /** True when the id, or an entry below it ("id/..."), is hidden. */
    public final boolean isHidden(final String id) {
        if (id != null && !id.isEmpty()) {
            if (hiddenIds.contains(id)) return true;
            final String prefix = id.concat("/");
            for (final String hidden : hiddenIds) {
                if (hidden != null && hidden.startsWith(prefix)) return true;
            }
        }
        return false;
    }

    public final String workspaceNameAt(final int position) {
        final String custom = workspaceNames.get(position);
        return custom != null ? custom : paneIdAt(position);
    }

    /** Config file in the external files dir, or the internal one when that is unavailable. */
    public static File configFile(final Context context) {
        final File dir = context.getExternalFilesDir(null);
        return new File(dir != null ? dir : context.getFilesDir(), "dorravio.json");
    }

    public static synchronized TvSettings loadCached(final Context context) {
        final Context app = context.getApplicationContext();
        final File file = configFile(app);
        final long stamp = file.isFile() ? file.lastModified() : 0;
        if (instance != null && instance.loadedAt == stamp) return instance;
        return instance = new TvSettings(app, stamp != 0 ? readConfigJson(app) : null, stamp);
    }

    public static synchronized TvSettings update(final Context context, final JsonHandler handler) {
        final Context app = context.getApplicationContext();
        try {
            final JSONObject json = readConfigStrict(app);
            if (!json.has("version")) json.put("version", 1);
            handler.handle(json);
            final File file = configFile(app);
            final File temp = new File(file.getParentFile(), "dorravio.json.tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            if (!temp.renameTo(file)) {
                file.delete();
                temp.renameTo(file);
            }
        } catch (final Exception ignored) {
        }
        instance = null;
        return loadCached(app);
    }

    /** Writes the config and reports failures to the caller. */
    public static synchronized void writeConfig(
            final Context context, final JsonHandler handler
    ) throws DebateException, PageException, ShiftException, IOException, JSONException {
        final Context app = context.getApplicationContext();
        final JSONObject json = readConfigStrict(app);
        if (!json.has("version")) json.put("version", 1);
        handler.handle(json);
        final File file = configFile(app);
        final File temp = new File(file.getParentFile(), "dorravio.json.tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!temp.renameTo(file)) {
            file.delete();
            if (!temp.renameTo(file)) throw new IOException("cannot write " + file);
        }
        instance = null;
    }

    public static void addWebAppToConfig(
            final JSONObject json, final WebApp app, final boolean dock
    ) throws JSONException {
        JSONArray webapps = json.optJSONArray("webapps");
        if (webapps == null) {
            webapps = new JSONArray();
            webapps.put(Utils.pairJson("id", "grok-bot", "name", "Grok Bot").put("url", "https://grok.com")
                    .put("icon", "G").put("ua", "desktop"));
            webapps.put(Utils.pairJson("id", "x", "name", "X").put("url", "https://x.com")
                    .put("ua", "mobile"));
            json.put("webapps", webapps);
        }
        boolean exists = false;
        for (int i = 0; i < webapps.length(); i++) {
            final JSONObject item = webapps.optJSONObject(i);
            if (item != null && app.id.equals(slugify(item.optString("id", item.optString("name")))))
                exists = true;
        }
        if (!exists) {
            final JSONObject item = new JSONObject().put("id", app.id).put("name", app.name)
                    .put("url", app.url).put("ua", app.ua);
            if (app.icon != null && !app.icon.isEmpty()) item.put("icon", app.icon);
            webapps.put(item);
        }
        if (dock) {
            JSONArray ids = json.optJSONArray("dock");
            if (ids == null) {
                ids = new JSONArray();
                json.put("dock", ids);
            }
            final String entry = "web:" + app.id;
            exists = false;
            for (int i = 0; i < ids.length(); i++)
                exists = exists || entry.equals(ids.optString(i));
            if (!exists) ids.put(entry);
        }
    }

    public static JSONObject readConfigJson(final Context context) {
        try {
            return readConfigStrict(context);
        } catch (final Exception ignored) {
            return new JSONObject();
        }
    }

    /** Reads the config for a rewrite; an unreadable or oversized file is an error, not empty. */
    private static JSONObject readConfigStrict(final Context context) throws IOException, JSONException {
        final File file = configFile(context.getApplicationContext());
        if (!file.isFile()) return new JSONObject();
        if (file.length() > 256 * 1024) throw new IOException("config too large: " + file);
        final byte[] bytes = new byte[(int) file.length()];
        int offset = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (offset < bytes.length) {
                final int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) break;
                offset += read;
            }
        }
        return new JSONObject(new String(bytes, 0, offset, StandardCharsets.UTF_8));
    }

    /** Accepts only the app, view and pc action types. */
    public static ChannelItem parseShortcut(final JSONObject value) {
        final JSONObject action = value != null ? value.optJSONObject("action") : null;
        if (action == null) return null;
        final String type = action.optString("type");
        if (!type.equals("app") && !type.equals("view") && !type.equals("pc")) return null;
        return new ChannelItem(value.optString("id"), value.optString("label", value.optString("id")),
            type, action.optString("package", ""), action.optString("uri", ""), action.optString("command", ""));
    }

    /** Strips control characters and caps the label at 12 characters. */
    public static String cleanLabel(final String value) {
        final String trimmed = (value == null ? "" : value).replaceAll("\\p{Cntrl}", "").trim();
        return trimmed.length() > 12 ? trimmed.substring(0, 12).trim() : trimmed;
    }

    public static HashMap<Integer, String> readWorkspaceNames(final JSONObject workspaces) {
        final JSONObject names = workspaces != null ? workspaces.optJSONObject("names") : null;
        final HashMap<Integer, String> result = new HashMap<>();
        for (int pane = 1; names != null && pane <= 5; pane++) {
            final String value = cleanLabel(names.optString(paneIds[pane - 1], ""));
            if (!value.isEmpty()) result.put(pane, value);
        }
        return result;
    }

    public static ArrayList<Integer> readWorkspaceOrder(final JSONObject workspaces) {
        final JSONArray stored = workspaces != null ? workspaces.optJSONArray("order") : null;
        final ArrayList<Integer> out = new ArrayList<>();
        if (stored == null) {
            for (int pane = 1; pane <= 5; pane++) out.add(pane);
            return out;
        }
        for (int i = 0; i < stored.length(); i++) {
            final int pane = Arrays.asList(paneIds).indexOf(
                    stored.optString(i).trim().toLowerCase(Locale.ROOT)) + 1;
            if (pane > 0 && !out.contains(pane)) out.add(pane);
        }
        if (!out.contains(1)) out.add(0, 1);
        return out;
    }

    public static String paneIdAt(final int index) {
        return index >= 1 && index <= 5 ? paneIds[index - 1] : "";
    }

    public final int workspacePosition(final int stable) {
        return workspaceOrder.indexOf(stable) + 1;
    }

    /** Resources selected by the user's language instead of the whole device's language. */
    public static Context localizedContext(final Context context) {
        try {
            final TvSettings configured = loadCached(context);
            final Configuration adjusted = new Configuration(
                context.getResources().getConfiguration()
            );
            // Density relative to a 960px reference edge at 160 dpi, adjusted by the UI size.
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            final float sizeDensity = "small".equals(configured.uiSize)
                ? 0.9f : "large".equals(configured.uiSize) ? 1.12f : 1f;
            final int targetDpi = Math.round(Math.max(
                metrics.widthPixels, metrics.heightPixels
            ) / 960f * 160f * sizeDensity);
            if (targetDpi >= 120 && targetDpi <= 960) adjusted.densityDpi = targetDpi;
            adjusted.fontScale *= configured.fontScale;
            final String tag = configured.language;
            if (!"auto".equals(tag) && !tag.isEmpty()) {
                final Locale locale = Locale.forLanguageTag(tag);
                Locale.setDefault(locale);
                adjusted.setLocale(locale);
                adjusted.setLayoutDirection(locale);
            }
            return context.createConfigurationContext(adjusted);
        } catch (final Exception ignored) {
            return context;
        }
    }

    public static String slugify(final String value) {
        final String slug = value.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
        return slug.isEmpty() ? "app" : slug;
    }

    public static List<String> readStringList(
            final JSONObject json, final String key, final List<String> fallback
    ) {
        final JSONArray array = json != null ? json.optJSONArray(key) : null;
        if (array == null) return fallback;
        final ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final String value = array.optString(i, "").trim();
            if (!value.isEmpty()) out.add(value);
        }
        return out;
    }

    public static ArrayList<AgentPage> readAgentPages(final JSONObject json) {
        final ArrayList<AgentPage> out = new ArrayList<>();
        final JSONArray array = json != null ? json.optJSONArray("agentPages") : null;
        final Set<String> seen = new HashSet<>();
        for (int i = 0; array != null && i < array.length() && out.size() < 200; i++) {
            final JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            final String id = item.optString("id");
            final String name = item.optString("name").trim(), itemUrl = item.optString("url").trim();
            if (!id.matches("[a-z0-9][a-z0-9-]{0,39}") || name.isEmpty()
                    || !itemUrl.startsWith("http://") || !seen.add(id)) continue;
            item.optString("icon", "");
            final int badge = Math.max(0, item.optInt("badge", 0));
            item.optString("by", "");
            out.add(new AgentPage(badge, id, name, itemUrl));
        }
        return out;
    }

    /** Epoch seconds or millis, a digit string, or an ISO-8601 date; 0 when unreadable. */
    public static long toEpochMillis(final Object value) {
        try {
            if (value instanceof Number) {
                final long number = ((Number) value).longValue();
                // Values below 1e11 are taken as seconds.
                return number < 100000000000L ? number * 1000L : number;
            }
            if (value instanceof String && !((String) value).isEmpty()) {
                final String text = ((String) value).trim();
                if (text.matches("\\d+")) return toEpochMillis(Long.parseLong(text));
                if (Build.VERSION.SDK_INT >= 26) {
                    return OffsetDateTime.parse(text).toInstant().toEpochMilli();
                }
                return parseIsoDate(text);
            }
        } catch (final Exception ignored) {
        }
        return 0L;
    }

    /** Keeps up to 16 of [a-z0-9._-] from the lower-cased value, else the fallback. */
    public static String sanitizeOrDefault(final String value, final String fallback) {
        final StringBuilder out = new StringBuilder();
        final String lower = value == null ? "" : value.toLowerCase(Locale.ROOT);
        for (int i = 0; i < lower.length() && out.length() < 16; i++) {
            final char c = lower.charAt(i);
            if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.' || c == '_'
                    || c == '-') {
                out.append(c);
            }
        }
        return out.length() != 0 ? out.toString() : fallback;
    }

    public static long parseIsoDate(final String iso) {
        try {
            String value = iso.trim();
            int milliseconds = 0;
            final int dot = value.indexOf('.', 19);
            if (dot > 0) {
                int end = dot + 1;
                while (end < value.length() && Character.isDigit(value.charAt(end))) end++;
                milliseconds = Integer.parseInt(
                        (value.substring(dot + 1, end) + "000").substring(0, 3));
                value = value.substring(0, dot) + value.substring(end);
            }
            final Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX",
                    Locale.US).parse(value);
            return date != null ? date.getTime() + milliseconds : 0;
        } catch (final Exception ignored) {
            return 0;
        }
    }

    public static JSONArray toJsonArray(final List<String> values) {
        final JSONArray array = new JSONArray();
        for (final String value : values) array.put(value);
        return array;
    }

    public static void setPulsePanel(
            final JSONObject out, final String key, final boolean on
    ) throws JSONException {
        JSONObject panels = out.optJSONObject("pulsePanels");
        if (panels == null) panels = Utils.createChildObject("pulsePanels", out);
        panels.put(key, on);
        if ("earthquakes".equals(key)) out.put("earthquakes", on);
        if ("racing".equals(key)) out.put("racing", on);
    }

    public static LinkedHashMap<Integer, KeyValue[]> readKeyBindings(
            final JSONObject value, final SettingsMigrator migrator
    ) {
        final LinkedHashMap<Integer, KeyValue[]> out = new LinkedHashMap<>();
        if (value == null) return out;
        for (final java.util.Iterator<String> it = value.keys(); it.hasNext(); ) {
            final String raw = it.next();
            final JSONObject binding = value.optJSONObject(raw);
            final int code = KeyEvent.keyCodeFromString("KEYCODE_" + raw.trim());
            if (binding == null || code <= 0) continue;
            KeyValue[] binds = out.containsKey(code) ? out.get(code) : new KeyValue[4];
            boolean any = false;
            for (int i = 0; i < 4; i++) {
                final JSONObject press = binding.optJSONObject(pressKinds[i]);
                KeyValue bind = null;
                if (press != null) for (final String field : new String[]{"app", "intent", "action"}) {
                    if (!press.has(field)) continue;
                    // A multi-field object is contradictory; it is rejected whole
                    // rather than choosing a winner by field order.
                    if (bind != null) { bind = null; break; }
                    final Object raw2 = press.opt(field);
                    final String candidate = raw2 instanceof String
                        ? ((String) raw2).trim() : "";
                    // Intents must use the intent: scheme; actions must be known names.
                    if (candidate.isEmpty()
                            || field.equals("intent") && !candidate.startsWith("intent:")
                            || field.equals("action")
                            && !Arrays.asList(actionNames).contains(candidate)) { bind = null; break; }
                    bind = new KeyValue(field, candidate);
                }
                if (bind != null) binds[i] = bind;
                any = any || binds[i] != null;
            }
            if (any) out.put(code, binds);
        }
        return out;
    }

    public static final WebApp[] aiWebApps = {
            new WebApp("grok-bot", "Grok Bot", "https://grok.com", "G", "desktop"),
            new WebApp("grok", "Grok (X)", "https://x.com/i/grok", "X", "desktop"),
            new WebApp("chatgpt", "ChatGPT", "https://chatgpt.com", "C", "desktop"),
            new WebApp("claude", "Claude", "https://claude.ai", "A", "desktop"),
            new WebApp("hermes", "Hermes", "https://hermes.nousresearch.com", "H", "desktop")
    };

    public static final String[] paneIds = {"home", "tv", "apps", "pc", "system"};


    public static final String[] defaultWallpapers = {"last-horizon", "cumulus"};

    /** Wallpaper id, image index and asset path. */
    public static final String[][] wallpaperImages = {
            {"last-horizon", "0", "wallpapers/last-horizon/01-eyes-wide.webp"},
            {"cumulus", "0", "wallpapers/cumulus/01-cloud-town-path.webp"},
            {"cumulus", "1", "wallpapers/cumulus/02-cottage.webp"},
            {"cumulus", "2", "wallpapers/cumulus/03-airship.webp"},
            {"cumulus", "3", "wallpapers/cumulus/04-lighthouse.webp"}
    };

    public static final String[] omafireScenes = {"omafire:campfire", "omafire:embers"};

    public static final String[] pulsePanelKeys = {
            "weather", "air", "system", "sky", "space", "launches", "planes", "earthquakes",
            "racing", "omarchy", "pc"
    };

    public static final String[] appSizes = {"large", "medium", "small", "compact"};

    public static final String[] languages = {
            "en", "it", "de", "fr", "es", "pt-PT", "pt-BR", "nl", "pl", "sv", "da", "nb", "fi",
            "cs", "hu", "ro", "el", "tr", "uk", "ru", "ar", "zh-CN", "ja"
    };
}
