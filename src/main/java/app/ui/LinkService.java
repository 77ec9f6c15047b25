package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;

import app.web.DebateException;
import app.web.Debates;
import app.web.JsonPatch;
import app.web.PageException;
import app.web.PairedClient;
import app.web.ShiftException;
import app.web.Skills;
import app.web.TextUtil;

import com.dorravio.home.AgentQuestionActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.web.PairedClient;

/**
 * The app's link service: owns the LAN server on port 47800 (TextUtil), the config edits the API
 * makes, the TV's status, and the listeners that receive link events on the main thread.
 * Started by LinkService.init from MainActivity and from the keep-alive service.
 */
public final class LinkService {
    public static volatile LinkService instance;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final CopyOnWriteArrayList<EventCallback> listeners = new CopyOnWriteArrayList<>();
    // Screen state the receivers report.
    public static volatile boolean screensaver, screensaverActive, homeVisible, inForeground;
    // Package last launched from the TV.
    public static volatile String lastPackage;
    // Pairing is open (the Remote menu shows the pair code).
    public static volatile boolean pairActive;
    // The pair code while pairing is open, and until when (ms).
    public static volatile String pairCode;
    public static volatile long pairUntil;

    // State
    public final Context context;
    public TextUtil server;
    // Setup ran (BackgroundTask 1).
    public boolean ready;
    // The 10 s tick is posted while PCs are connected.
    public boolean active;
    public final DelayedTask tickTask = new DelayedTask(11, this);
    // Last status signature sent to the PCs.
    public String label;
    public NsdManager nsdManager;
    public NsdRegistrationListener nsdListener;
    public TextToSpeech tts;
    public boolean ttsReady;
    // A notice that arrived before the speech engine was ready; only the latest is kept.
    public String pendingLabel;
    // Where the server listens, while bound.
    public volatile InetAddress listenAddress;
    public final ArrayDeque<String> log = new ArrayDeque<>();
    public final long startedAt = System.currentTimeMillis();

    public LinkService(Context context) {
        this.context = context;
    }

    // Logic
    /** Creates the service once and runs its setup on the executor; setup is gated by link.enabled. */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new LinkService(context.getApplicationContext());
        }
        executor.execute(new BackgroundTask(instance, 1));
    }

    public static void addListener(EventCallback listener) {
        listeners.addIfAbsent(listener);
    }

    public static void removeListener(EventCallback listener) {
        listeners.remove(listener);
    }

    /** Hands an event to every listener on the main thread. */
    public static void broadcast(String type, JSONObject data) {
        mainHandler.post(new TaskRunnable2(16, type, data));
    }

    /** The skill catalog: every valid assets/skills/*.json by id. */
    public static TreeMap<String, JSONObject> loadSkills(Context context) {
        TreeMap<String, JSONObject> skills = new TreeMap<>();
        try {
            String[] names = context.getAssets().list("skills");
            for (String name : names == null ? new String[0] : names) {
                if (!name.endsWith(".json")) continue;
                try (InputStream in = context.getAssets().open("skills/" + name)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    for (int n; (n = in.read(chunk)) > 0; ) bytes.write(chunk, 0, n);
                    JSONObject skill = Skills.validateSkill(new JSONObject(bytes.toString("UTF-8")));
                    skills.put(skill.getString("id"), skill);
                } catch (PageException | JSONException | IOException e) {
                    Log.w("OmarchyLink", "skill " + name + ": " + e);
                }
            }
        } catch (IOException e) {
            Log.w("OmarchyLink", "skills: " + e);
        }
        return skills;
    }

    /** The paired PCs; empty while the server is not set up. */
    public static List<PairedClient> getAgents() {
        LinkService s = instance;
        return s != null && s.server != null ? s.server.pairedClients.pairedPcs() : new ArrayList<>();
    }

    /** A paired PC has a session open. */
    public static boolean isPcConnected() {
        LinkService s = instance;
        return s != null && s.server != null && !s.server.clients.isEmpty();
    }

    /** Sends a theme line to the paired PCs (event "theme_set", CommandRunnable's default kind). */
    public static void notifyAgentText(String text) {
        LinkService s = instance;
        if (s != null) executor.execute(new CommandRunnable(s, text, 8));
    }

    /** At least one PC is paired. */
    public static boolean hasPcs() {
        LinkService s = instance;
        return s != null && s.server != null && !s.server.pairedClients.pairedPcs().isEmpty();
    }

    /** Setup has created the server (it may still be unbound). */
    public final boolean isServerRunning() {
        return server != null;
    }

    /** The server is listening. */
    public final boolean isRunning() {
        TextUtil s = server;
        return s != null && s.running;
    }

    /** Binds 0.0.0.0:47800 while link.enabled is on, and unbinds otherwise. */
    public final void updateListen() {
        TextUtil s = server;
        if (s == null) return;
        if (TvSettings.loadCached(context).linkEnabled) {
            try {
                s.start();
            } catch (IOException e) {
                Log.w("OmarchyLink", "listen on " + TextUtil.PORT + ": " + e);
                logLine("cannot listen on port " + TextUtil.PORT + ": " + e.getMessage());
            }
        } else {
            s.stop();
        }
        listenAddress = s.running && s.serverSocket != null ? s.serverSocket.getInetAddress() : null;
        updateNsdService();
    }

    /** Announces the server on the LAN (DNS-SD) while it listens, with the TV id and whether pairing is open. */
    public final synchronized void updateNsdService() {
        NsdManager nsd = nsdManager;
        if (nsd == null) return;
        if (nsdListener != null) {
            try {
                nsd.unregisterService(nsdListener);
            } catch (IllegalArgumentException ignored) {
            }
            nsdListener = null;
        }
        if (!isRunning()) return;
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("Dorravio TV");
        info.setServiceType("_omarchy-link._tcp");
        info.setPort(server.getPort());
        info.setAttribute("id", server.pairedClients.getTvId());
        info.setAttribute("pair", pairActive ? "1" : "0");
        nsdListener = new NsdRegistrationListener();
        try {
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, nsdListener);
        } catch (RuntimeException e) {
            Log.w("OmarchyLink", "nsd: " + e);
            nsdListener = null;
        }
    }

    /** Sends the app's settings to the connected PCs. */
    public static void sendSettings() {
        LinkService s = instance;
        if (s == null || s.server == null || s.server.clients.isEmpty()) return;
        try {
            s.server.sendEvent("settings", s.server.agentApi.settingsValues(null));
        } catch (JSONException e) {
            Log.w("OmarchyLink", "settings: " + e);
        }
    }

    /** The TV's launchable apps, {package, label}, for the PCs. */
    public final JSONArray listApps() throws JSONException {
        PackageManager pm = context.getPackageManager();
        TreeMap<String, String> apps = new TreeMap<>();
        for (String category : new String[] {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
                String pkg = info.activityInfo.packageName;
                if (!pkg.equals(context.getPackageName()) && !apps.containsKey(pkg)) {
                    apps.put(pkg, String.valueOf(info.loadLabel(pm)));
                }
            }
        }
        JSONArray list = new JSONArray();
        for (java.util.Map.Entry<String, String> app : apps.entrySet()) {
            list.put(new JSONObject().put("package", app.getKey()).put("label", app.getValue()));
        }
        return list;
    }

    /**
     * Peers on the local network: this device itself (127.0.0.1 and its own addresses) and
     * site-local, link-local or unique-local addresses; tailnet addresses only while allowed.
     */
    public final boolean isOnLocalNetwork(InetAddress peer) {
        return TextUtil.isThisDevice(peer) || LanHttpDataSource.isLanAddress(peer.getHostAddress());
    }

    public final boolean isScreenOn() {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power == null || power.isInteractive();
    }

    /**
     * Screen on or off: the status goes out again; with PC power control on, the PC follows (kind 4
     * wakes it on screen on and tells the PCs "on" or "standby").
     */
    public final void onPreferenceChanged(boolean screenOn) {
        TvSettings settings = TvSettings.loadCached(context);
        if (settings.pcPower) executor.execute(new BackgroundTask2(this, settings, screenOn, 4));
        refreshServices();
    }

    /** Sends the status to the PCs when it changed. */
    public final void refreshServices() {
        if (isRunning()) executor.execute(new BackgroundTask(this, 3));
    }

    /** Applies one edit to the config file under its lock. */
    public final void editConfig(JsonPatch edit)
            throws PageException, ShiftException, DebateException, IOException, JSONException {
        TvSettings.writeConfig(context, edit::apply2);
    }

    /** A line for the diagnostics; the last 50 are kept. */
    public final void logLine(String line) {
        Log.i("OmarchyLink", line);
        synchronized (log) {
            log.addLast(System.currentTimeMillis() / 1000L + " " + line);
            while (log.size() > 50) log.removeFirst();
        }
    }

    /** Screen, screensaver, home and foreground app, and the app version. */
    public final JSONObject buildStatus() {
        JSONObject status = new JSONObject();
        try {
            status.put("screenOn", isScreenOn());
            status.put("screensaver", screensaver || screensaverActive);
            status.put("homeVisible", homeVisible);
            String pkg = lastPackage;
            if (!homeVisible && pkg != null) {
                PackageManager pm = context.getPackageManager();
                String appLabel = pkg;
                try {
                    appLabel = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                status.put("foreground", new JSONObject().put("package", pkg).put("label", appLabel));
            }
            try {
                status.put("launcherVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        } catch (JSONException ignored) {
        }
        return status;
    }

    /** The current theme, or null while link.shareTheme is off. */
    public final JSONObject getThemeJson() {
        JSONObject config = TvSettings.readConfigJson(context);
        JSONObject link = config.optJSONObject("link");
        if (link != null && !link.optBoolean("shareTheme", true)) return null;
        JSONObject stored = config.optJSONObject("theme");
        String source = stored != null && "omarchy-link".equals(stored.optString("source")) ? "omarchy-pc" : "tv";
        try {
            return TvHelpers.buildThemeJson(ThemePalette.current(), TvHelpers.currentWallpaper(context), source);
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /** The folder the PC link shares themes through: "link" under the external files dir, or under the internal one when there is none. */
    public final File getLinkDir() {
        File external = context.getExternalFilesDir(null);
        return new File(external == null ? context.getFilesDir() : external, "link");
    }

    /** Option lists of the settings whose choices are not fixed: themes and languages. */
    public final HashMap<String, List<String>> settingOptions() {
        HashMap<String, List<String>> options = new HashMap<>();
        options.put("theme", Arrays.asList(ThemePalette.listThemeNames(context)));
        options.put("language", Arrays.asList(TvSettings.languages));
        return options;
    }

    /** Opens a screen by name; returns an error code, or null once started. */
    public final String openTarget(String target) {
        String activity;
        switch (target) {
            case "home":
                executor.execute(new BackgroundTask(this, 9));
                return null;
            case "skill":
                executor.execute(new BackgroundTask(this, 10));
                return null;
            case "teletext":
            case "guide":
                executor.execute(new BackgroundTask2(this, target, "teletext".equals(target), 5));
                return null;
            case "radiomarchy": activity = "RadioActivity"; break;
            case "cinemarchy": activity = "CinemarchyActivity"; break;
            case "arcade": activity = "ArcadeActivity"; break;
            case "office": activity = "OfficeActivity"; break;
            case "live":
            case "replay": activity = "LiveActivity"; break;
            default:
                return "bad_target";
        }
        Intent intent = new Intent().setClassName(context, "com.dorravio.home." + activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if ("replay".equals(target)) intent.putExtra("replay", true);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.w("OmarchyLink", "open " + target + ": " + e);
            return "not_available";
        }
        logLine("opened " + target);
        return null;
    }

    /** Shows 1 to 4 LAN pages side by side; returns an error code, or null once asked. */
    public final String openPages(String from, List urls) {
        if (urls.isEmpty()) return "not_lan_url";
        mainHandler.post(new TaskRunnable2(18, this, urls));
        logLine("pages from " + from + ": " + urls.size());
        return null;
    }

    /** Speaks a line on the TV. */
    public final void sendTicker(final String text) {
        mainHandler.post(new CommandRunnable(this, text, 0));
    }

    // Pairing
    /** Opens pairing for 10 minutes with a fresh 6-digit code (shown as "ddd ddd"). */
    public static String generatePairCode() {
        int n = app.web.CryptoUtil.RANDOM.nextInt(1000000);
        String code = String.format(java.util.Locale.ROOT, "%06d", n);
        pairCode = code;
        pairUntil = System.currentTimeMillis() + 600000L;
        pairActive = true;
        LinkService s = instance;
        if (s != null) executor.execute(new BackgroundTask(s, 4));
        broadcast("pairing", new JSONObject());
        return code;
    }

    /** Replaces the pair code (Remote menu "new code"). */
    public static void newPairCode() {
        generatePairCode();
    }

    /** A fresh approval code for the browser settings page, or null while the server is not set up. */
    public static String newPin() {
        LinkService s = instance;
        if (s == null || s.server == null) return null;
        String pin = String.format(java.util.Locale.ROOT, "%06d", app.web.CryptoUtil.RANDOM.nextInt(1000000));
        s.server.webSettings.approvalCode = pin;
        // The code the QR screen shows holds for 10 minutes.
        s.server.webSettings.approvalExpiry = System.currentTimeMillis() + 600000L;
        return pin;
    }

    public static String newPairingPin() {
        return newPin();
    }

    /** A PC was paired (its name) or forgotten (null): the screens and the PCs hear of it. */
    public final void refresh(String paired) {
        JSONObject data = new JSONObject();
        try {
            if (paired != null) data.put("paired", paired);
            if (server != null) server.sendEvent("pcs", new JSONObject().put("pcs", server.pairedClients.toJsonArray()));
        } catch (JSONException ignored) {
        }
        broadcast("pcs", data);
        executor.execute(new BackgroundTask(this, 4));
    }

    /** The first IPv4 LAN address of this device, or null. */
    public static String getLan() {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp() || nic.isLoopback()) continue;
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) return address.getHostAddress();
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return null;
    }

    public static String getLanAddress() {
        return getLan();
    }

    /** The LAN address the server is reachable on, while it listens. */
    public static String reportedLocalAddress() {
        LinkService s = instance;
        return s != null && s.isRunning() ? getLan() : null;
    }

    /** This device's tailnet (CGNAT 100.64/10) address, or null. */
    public final InetAddress findTailnetAddress() {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp()) continue;
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (app.web.ShiftUtil.isCarrierNat(address)) return address;
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return null;
    }

    // Agents
    /** The PC agents' state as the PCs last sent it: {enabled, at, rx, agents[]}; from the config after a restart. */
    public static JSONObject getAgentState() {
        LinkService s = instance;
        if (s == null) return new JSONObject();
        if (s.server != null && s.server.agents.length() > 0) return s.server.agents;
        JSONObject link = TvSettings.readConfigJson(s.context).optJSONObject("link");
        JSONObject stored = link != null ? link.optJSONObject("agents") : null;
        if (stored == null) return new JSONObject();
        try {
            stored.put("rx", link.optLong("agentsAt", 0L));
        } catch (JSONException ignored) {
        }
        return stored;
    }

    /** Owner's pick in a debate: the agent of entry index wins and the debate closes. */
    public static void chooseDebateAnswer(int index, String debateId) throws DebateException, JSONException {
        String winner;
        synchronized (Debates.class) {
            JSONObject debate = Debates.getDebate(debateId);
            JSONObject entry = debate.getJSONArray("entries").getJSONObject(index);
            winner = entry.optString("agent");
            debate.put("winner", winner).put("state", "closed");
        }
        LinkService s = instance;
        if (s != null && s.server != null) {
            s.server.publish("debate", new JSONObject().put("id", debateId).put("op", "winner").put("winner", winner));
        }
    }

    // Sends to the PCs
    /** A cast's state for the PC that cast it. */
    public static void sendLocation(String castId, String state, double position, double duration, String error) {
        LinkService s = instance;
        if (s != null && s.server != null) executor.execute(new DeviceSendRunnable(s, castId, state, position, duration, error));
    }

    /** A line to the Omastorm game on the PC: {action, key}. */
    public static void sendAgentLine(String action, String key) {
        LinkService s = instance;
        if (s != null && s.server != null) executor.execute(new LinkCommandTask(action, key, s));
    }

    public static void sendCommand(String action, String key) {
        sendAgentLine(action, key);
    }

    /** Hands what plays here over to the PC (mpv): title, url, position. */
    public static void sendAgentSpeech(double position, String title, String url) {
        LinkService s = instance;
        if (s != null && s.server != null) executor.execute(new JsonSendTask(s, title, url, position));
    }

    /** A media request to the PC (media_list for a folder, media_play for a file). */
    public static void sendSpoken(double position, String type, String path) {
        LinkService s = instance;
        if (s != null && s.server != null) executor.execute(new JsonSendTask(path, position, s, type));
    }

    // Commands from the PCs
    /** A remote key from a PC: system keys through the remote service, media and volume keys through audio. */
    public final String pressKey(String key) {
        int global;
        switch (key) {
            case "back": global = android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK; break;
            case "home": global = android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME; break;
            case "recents": global = android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS; break;
            case "notifications": global = android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS; break;
            default: global = 0; break;
        }
        if (global != 0) {
            com.dorravio.home.OmarchyRemote remote = com.dorravio.home.OmarchyRemote.instance;
            if (remote == null) {
                if (global == android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME) return openTarget("home");
                return "remote_off";
            }
            remote.performGlobalAction(global);
            logLine("key " + key);
            return null;
        }
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return "not_available";
        int code;
        switch (key) {
            case "volume_up": audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); logLine("key " + key); return null;
            case "volume_down": audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI); logLine("key " + key); return null;
            case "mute": audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI); logLine("key " + key); return null;
            case "play_pause": code = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE; break;
            case "next": code = KeyEvent.KEYCODE_MEDIA_NEXT; break;
            case "previous": code = KeyEvent.KEYCODE_MEDIA_PREVIOUS; break;
            case "stop": code = KeyEvent.KEYCODE_MEDIA_STOP; break;
            default: return "bad_key";
        }
        audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        logLine("key " + key);
        return null;
    }

    /** Starts an installed app by package; returns an error code, or null once started. */
    public final String launchApp(String pkg) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLeanbackLaunchIntentForPackage(pkg);
        if (intent == null) intent = pm.getLaunchIntentForPackage(pkg);
        if (intent == null) return "not_installed";
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            return "not_available";
        }
        lastPackage = pkg;
        logLine("launched " + pkg);
        return null;
    }

    /** Plays what the PC handed over in the cast player, from its position. */
    public final void openHandoff(String title, String url, double position) {
        Intent intent = new Intent().setClassName(context, "com.dorravio.home.CastPlayerActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("cast.id", "handoff-" + System.currentTimeMillis()).putExtra("cast.kind", "video")
                .putExtra("cast.url", url).putExtra("cast.title", title).putExtra("cast.from", "PC")
                .putExtra("cast.position", position);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.w("OmarchyLink", "handoff: " + e);
        }
    }

    /** Listening state, uptime and the recent log lines. */
    public final JSONObject buildDiagnostics() {
        JSONObject diag = new JSONObject();
        try {
            TextUtil s = server;
            diag.put("listening", s != null && s.running).put("port", s != null ? s.getPort() : 0)
                    .put("uptime", (System.currentTimeMillis() - startedAt) / 1000L)
                    .put("screenOn", isScreenOn());
            JSONArray lines = new JSONArray();
            synchronized (log) {
                for (String line : log) lines.put(line);
            }
            diag.put("log", lines);
        } catch (JSONException ignored) {
        }
        return diag;
    }

    /** A screen that shows link state came to the front: the status goes out again. */
    public static void refreshServer() {
        LinkService s = instance;
        if (s != null) s.refreshServices();
    }

    /** A prompt to a PC agent could not go out: the listeners get agent_ask_error. */
    public static void reportAskError(String requestId, String agentId, String code) {
        try {
            broadcast("agent_ask_error", new JSONObject().put("id", requestId).put("agent", agentId)
                    .put("error", code).put("local", true));
        } catch (JSONException ignored) {
        }
    }

    /** A message to the PC's Grok Bot companion could not go out: the listeners get grokbot_error. */
    public static void notifyGrokbotError(String requestId, String code) {
        try {
            broadcast("grokbot_error", new JSONObject().put("id", requestId).put("error", code));
        } catch (JSONException ignored) {
        }
    }

    /** Runs one command inside a locked config edit and returns its result. */
    public static JSONObject runConfigCommand(Context context, JsonCommand command)
            throws PageException, ShiftException, DebateException, IOException, JSONException {
        JSONObject[] out = new JSONObject[1];
        TvSettings.writeConfig(context, root -> out[0] = command.execute(root));
        return out[0];
    }

    /** A shift edit made on the TV (approve, deny): applied, then published as shift_changed. */
    public static JSONObject notifyShiftChanged(Context context, JsonCommand command, String op)
            throws PageException, ShiftException, DebateException, IOException, JSONException {
        JSONObject result = runConfigCommand(context, command);
        publishEvent("shift_changed", new JSONObject().put("op", op));
        return result;
    }

    /** A skill edit made on the TV (enable, remove): applied, then published as widgets_changed. */
    public static JSONObject notifyWidgetsChanged(Context context, app.ui.JsonPatch patch)
            throws PageException, ShiftException, DebateException, IOException, JSONException {
        JSONObject result = runConfigCommand(context, patch);
        publishEvent("widgets_changed", new JSONObject().put("op", "skill")
                .put("id", patch.payload == null ? "" : patch.payload.optString("id")));
        return result;
    }

    /** Hands an event to the app streams and the PCs while the server exists. */
    public static void publishEvent(String event, JSONObject data) {
        LinkService s = instance;
        if (s != null && s.server != null) s.server.publish(event, data);
    }

    /**
     * The owner's answer to a scene question: approved runs its steps (or, for a save, stores the
     * scene under its name), denied drops it. Returns the question with its new state, or null
     * when there is no such question.
     */
    public static JSONObject resolveScene(String id, boolean approve)
            throws PageException, ShiftException, DebateException, IOException, JSONException {
        LinkService s = instance;
        if (s == null || s.server == null) return null;
        JSONObject q = s.server.agentApi.sceneQuestions.get(id);
        if (q == null || !"pending".equals(q.optString("state"))) return null;
        if (!approve) {
            q.put("state", "denied");
        } else if (q.optBoolean("save")) {
            final String name = q.optString("name");
            final JSONArray steps = q.getJSONArray("steps");
            TvSettings.writeConfig(s.context, root -> {
                JSONObject scenes = root.optJSONObject("scenes");
                if (scenes == null) {
                    scenes = new JSONObject();
                    root.put("scenes", scenes);
                }
                scenes.put(name, new JSONObject().put("steps", steps));
            });
            q.put("state", "saved");
        } else {
            q.put("results", s.server.agentApi.runSteps(q.getJSONArray("steps")));
            q.put("state", "ran");
        }
        s.logLine("scene " + id + ": " + q.optString("state"));
        return q;
    }

    /** Shows the oldest question from the API still waiting for its answer; false when none waits. */
    public static boolean openAgentQuestion(Context context) {
        LinkService s = instance;
        if (s == null || s.server == null) return false;
        List pending = s.server.agentApi.pendingQuestions();
        if (pending.isEmpty()) return false;
        app.web.Decision a = (app.web.Decision) pending.get(0);
        Intent intent = com.dorravio.home.AgentQuestionActivity.createIntent(context, a.id, a.agent, a.question,
                a.choices, a.expiresAt).putExtra("detail", a.detail);
        context.startActivity(intent);
        return true;
    }
}
