/*
 * Runs one of several LinkService jobs chosen by taskId, so a single Runnable class can be posted
 * to the main handler or the executor for each kind of work. The jobs prune the cast cache and
 * perform one-time link server setup. Others react to client changes, push status and app-list
 * events when they change, and refresh NSD and listening state. The rest start or stop a periodic
 * tick depending on connected clients, open activities or schedule a wake alarm. Some cases
 * re-post another BackgroundTask with a different id: case 2 posts 7 to the main handler and case
 * 6 hands 4 to the executor.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import app.web.CastRequest;
import app.web.CryptoUtil;
import app.web.PairedClient;
import app.web.PairingStore;
import app.web.TextUtil;
import com.dorravio.home.MainActivity;
import com.dorravio.home.QrActivity;
import com.dorravio.home.R;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    public final LinkService owner;
    /**
     * Selects the branch in run. Ids 0 to 11 have their own cases, and any other value falls
     * through to updateListen.
     */
    public final int taskId;

    public BackgroundTask(LinkService owner, int taskId) {
        this.taskId = taskId;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Holds the running server's label for case 0. It stays null when the server is not
        // running or not active.
        String str = null;
        switch (taskId) {
            case 0: {
                LinkService linkService = owner;
                Context context = linkService.context;
                if (linkService.isServerRunning()) {
                    final TextUtil textUtil = linkService.server;
                    // The active flag and the label are read together under the server's lock, so
                    // both come from the same state.
                    synchronized (textUtil.lock) {
                        if (textUtil.active) {
                            str = textUtil.label;
                        }
                    }
                }
                File castCacheDir = CastIntents.castCacheDir(context);
                if (castCacheDir.isDirectory()) {
                    // Pruning runs only when the cache directory exists. The current time, the
                    // label (possibly null), 8 and 536870912 (512 × 2^20) are passed unchanged to
                    // CastRequest.pruneCache.
                    CastRequest.pruneCache(castCacheDir, System.currentTimeMillis(), str, 8, 536870912L);
                    return;
                }
                return;
            }
            case 1: {
                LinkService linkService2 = owner;
                // ready is set before the linkEnabled check, so later runs of case 1 return
                // immediately even when the link was disabled on the first run.
                if (!linkService2.ready) {
                    linkService2.ready = true;
                    if (TvSettings.loadCached(linkService2.context).linkEnabled) {
                        Object sharedLock = TextUtil.sharedLock;
                        File file = new File(linkService2.context.getFilesDir(), "link.json");
                        final PairingStore store = new PairingStore();
                        store.pcs = new LinkedHashMap();
                        store.file = file;
                        if (file.exists()) {
                            try (FileInputStream fis = new FileInputStream(file)) {
                                long fileLength = file.length();
                                // Reads at most 1048576 bytes and stops early when read returns 0
                                // or less. A larger file is cut at that size, and parsing the
                                // shortened text may throw into the outer catch.
                                int toRead = (int) Math.min(fileLength, 1048576L);
                                byte[] buf = new byte[toRead];
                                int total = 0;
                                while (total < toRead) {
                                    int read = fis.read(buf, total, toRead - total);
                                    if (read <= 0) break;
                                    total += read;
                                }
                                String json = new String(buf, 0, total, StandardCharsets.UTF_8);
                                JSONObject root = new JSONObject(json);
                                store.tvId = root.optString("tvId", null);
                                // An explicit JSON null for wallpaperSha becomes Java null rather
                                // than optString's "null" text.
                                store.wallpaperSha = root.isNull("wallpaperSha") ? null : root.optString("wallpaperSha", null);
                                JSONObject pcs = root.optJSONObject("pcs");
                                if (pcs != null) {
                                    Iterator<String> it = pcs.keys();
                                    while (it.hasNext()) {
                                        String pcId = it.next();
                                        JSONObject o = pcs.optJSONObject(pcId);
                                        if (o == null) continue;
                                        try {
                                            String name = o.optString("name", "Omarchy");
                                            String tokenB64 = o.optString("token");
                                            byte[] token;
                                            // Below API 26 java.util.Base64 is unavailable, so the
                                            // Android decoder is used instead. Both throw
                                            // IllegalArgumentException on malformed input, which
                                            // drops only that one client entry.
                                            if (Build.VERSION.SDK_INT < 26) {
                                                token = Base64.decode(tokenB64, 2);
                                            } else {
                                                java.util.Base64.Decoder decoder = java.util.Base64.getDecoder();
                                                token = decoder.decode(tokenB64);
                                            }
                                            PairedClient pc = new PairedClient(pcId, name, token, o.optLong("pairedAt"), o.optLong("lastSeen"), o.optString("lastAddress", ""));
                                            ((LinkedHashMap) store.pcs).put(pcId, pc);
                                        } catch (IllegalArgumentException ignored) {
                                        }
                                    }
                                }
                            } catch (Exception exception) {
                            }
                        }
                        // Any other failure while reading or parsing is ignored, and whatever was
                        // loaded so far is kept. tvId must then be exactly 32 lowercase hex
                        // digits. Otherwise 16 random bytes are hex-encoded into a new
                        // 32-character id, and the store is saved at once.
                        if (store.tvId == null || !store.tvId.matches("[0-9a-f]{32}")) {
                            store.tvId = CryptoUtil.toHex(CryptoUtil.randomBytes(16));
                            store.save();
                        }
                        TextUtil server = new TextUtil(linkService2, store);
                        // Whenever the server invokes its listener, case 2 runs.
                        server.listener = new BackgroundTask(linkService2, 2);
                        linkService2.server = server;
                        linkService2.nsdManager = (NsdManager) linkService2.context.getSystemService("servicediscovery");
                        ConnectivityManager connectivityManager = linkService2.context.getSystemService(ConnectivityManager.class);
                        if (connectivityManager != null) {
                            // From API 26 the default-network callback is delivered on
                            // mainHandler; older releases use the overload without a handler.
                            NetworkChangeCallback networkWatcher = new NetworkChangeCallback(0, linkService2);
                            if (Build.VERSION.SDK_INT >= 26) {
                                connectivityManager.registerDefaultNetworkCallback(networkWatcher, LinkService.mainHandler);
                            } else {
                                connectivityManager.registerDefaultNetworkCallback(networkWatcher);
                            }
                            // The second callback watches a request with capability 15 removed. A
                            // RuntimeException from registering it is logged, and setup continues.
                            try {
                                NetworkRequest req = new NetworkRequest.Builder()
                                        .removeCapability(15)
                                        .build();
                                connectivityManager.registerNetworkCallback(req, new NetworkChangeCallback(1, linkService2));
                            } catch (RuntimeException exception) {
                                Log.w("OmarchyLink", "network callback: " + exception);
                            }
                        }
                        IntentFilter dreamFilter = new IntentFilter();
                        dreamFilter.addAction("android.intent.action.DREAMING_STARTED");
                        dreamFilter.addAction("android.intent.action.DREAMING_STOPPED");
                        dreamFilter.addAction("android.intent.action.SCREEN_ON");
                        dreamFilter.addAction("android.intent.action.SCREEN_OFF");
                        // Dream and screen on/off broadcasts go to a StateReceiver bound to this
                        // service. Package added, removed and changed broadcasts, matched on the
                        // package data scheme, go to a ScreenStateReceiver.
                        linkService2.context.registerReceiver(new StateReceiver(0, linkService2), dreamFilter);
                        IntentFilter packageFilter = new IntentFilter();
                        packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
                        packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
                        packageFilter.addAction("android.intent.action.PACKAGE_CHANGED");
                        packageFilter.addDataScheme("package");
                        linkService2.context.registerReceiver(new ScreenStateReceiver(1), packageFilter);
                        // Listening state is refreshed only after the server, callbacks and
                        // receivers exist. onPreferenceChanged(true) runs only when the screen is
                        // on.
                        linkService2.updateListen();
                        if (linkService2.isScreenOn()) {
                            linkService2.onPreferenceChanged(true);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 2: {
                LinkService linkService3 = owner;
                linkService3.getClass();
                // Case 7 is posted so that the active flag and tick scheduling are handled on the
                // main handler's thread. Settings and an empty clients event are then sent from
                // here.
                LinkService.mainHandler.post(new BackgroundTask(linkService3, 7));
                LinkService.sendSettings();
                LinkService.broadcast("clients", new JSONObject());
                return;
            }
            case 3: {
                LinkService linkService4 = owner;
                // The signature concatenates only the foreground package, homeVisible,
                // screensaver, screenOn and capabilities. A change in any other status field alone
                // therefore sends no event.
                JSONObject status = linkService4.buildStatus();
                JSONObject foreground = status.optJSONObject("foreground");
                StringBuilder sb = new StringBuilder();
                String packageName = foreground != null ? foreground.optString("package") : "";
                String sig = sb.append(packageName)
                        .append(status.optBoolean("homeVisible"))
                        .append(status.optBoolean("screensaver"))
                        .append(status.optBoolean("screenOn"))
                        .append(status.optJSONArray("capabilities"))
                        .toString();
                // The compare and the store happen under the service's monitor. Of two concurrent
                // runs with the same signature, only the first sends.
                synchronized (linkService4) {
                    if (sig.equals(linkService4.label)) return;
                    linkService4.label = sig;
                }
                linkService4.server.sendEvent("status", status);
                return;
            }
            case 4:
                owner.updateNsdService();
                return;
            case 5: {
                LinkService linkService5 = owner;
                try {
                    // Any failure building or sending the apps list is swallowed, so no apps event
                    // goes out for that run.
                    JSONObject apps = new JSONObject().put("apps", linkService5.listApps());
                    linkService5.server.sendEvent("apps", apps);
                    return;
                } catch (Exception exception2) {
                    return;
                }
            }
            case 6: {
                LinkService linkService6 = owner;
                linkService6.getClass();
                // Moves the NSD update (case 4) off the calling thread onto the shared executor.
                LinkService.executor.execute(new BackgroundTask(linkService6, 4));
                return;
            }
            case 7: {
                LinkService linkService7 = owner;
                // hasClients is false whenever the server is not running. The first time clients
                // appear, active is set and tickTask is scheduled 10 seconds later. When clients
                // are gone and active is still set, it is cleared and any pending tickTask is
                // removed. Every other combination changes nothing.
                boolean hasClients = linkService7.isServerRunning() && linkService7.server.clients.size() > 0;
                if (hasClients && !linkService7.active) {
                    linkService7.active = true;
                    LinkService.mainHandler.postDelayed(linkService7.tickTask, 10000L);
                    return;
                } else {
                    if (hasClients || !linkService7.active) {
                        return;
                    }
                    linkService7.active = false;
                    LinkService.mainHandler.removeCallbacks(linkService7.tickTask);
                    return;
                }
            }
            case 8:
                owner.updateListen();
                return;
            case 9: {
                LinkService linkService8 = owner;
                Context context2 = linkService8.context;
                Context context3 = linkService8.context;
                context2.startActivity(new Intent(context3, MainActivity.class).addFlags(335544320));
                return;
            }
            case 10: {
                LinkService linkService9 = owner;
                linkService9.getClass();
                // Opens a QR screen for the skills readme URL with the agent title and print
                // label. A RuntimeException, such as a failed activity start, is logged instead of
                // propagating.
                try {
                    String title = linkService9.context.getString(R.string.qr_agent_title);
                    String skillUrl = OmarchyUtils.skillsReadmeUrl(linkService9.context);
                    String label = linkService9.context.getString(R.string.qr_agent_print);
                    linkService9.context.startActivity(QrActivity.createIntent(linkService9.context, title, skillUrl, label, false));
                    return;
                } catch (RuntimeException exception3) {
                    Log.w("OmarchyLink", "open skill: " + exception3);
                    return;
                }
            }
            case 11:
                HomeUtils.scheduleWakeAlarm(owner.context);
                return;
            // Any id outside 0 to 11 only refreshes listening state, the same as case 8.
            default: {
                CopyOnWriteArrayList listeners = LinkService.listeners;
                owner.updateListen();
                return;
            }
        }
    }
}
