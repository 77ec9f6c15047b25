/*
 * Runs one of several jobs chosen by `kind`, with `owner`, `payload` and `flag` as that job's
 * inputs; each case casts them to the types it expects. Some cases do blocking work such as
 * network fetches, file writes, UDP sends and playlist downloads. They then post the outcome to
 * the owner's handler: a ListUpdater, a DeferredActionRunnable, a BackgroundTask3, or another
 * BackgroundTask2 with kind 8, which falls to the default branch. Other cases act directly on a
 * scroll view, on MainActivity or on the link server, and post nothing.
 */
package app.ui;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.dorravio.home.CinemarchyActivity;
import com.dorravio.home.GuideActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.RadioPlayer;
import com.dorravio.home.SceneActivity;
import com.dorravio.home.TeletextActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class BackgroundTask2 implements Runnable {
    /**
     * The object each case casts to its own type: a ContextMenuPopup, CinemarchyActivity,
     * MainActivity, LinkService, RadioPlayer or SceneActivity, depending on `kind`.
     */
    public final Object owner;
    public final Object payload;
    /**
     * The meaning depends on the case: smooth scroll, forced refresh, success, already enabled,
     * power on, teletext, URL allowance or confirm.
     */
    public final boolean flag;
    public final int kind;

    /**
     * Fixes kind 2 with flag false, so this task can only publish the failure values in case 2.
     */
    public BackgroundTask2(MainActivity mainActivity, String packageName) {
        this.kind = 2;
        this.owner = mainActivity;
        this.flag = false;
        this.payload = packageName;
    }

    @Override
    public final void run() {
        String error = "";
        Object result = null;
        int index = 0;
        switch (this.kind) {
            case 0:
                ContextMenuPopup menuPopup = (ContextMenuPopup) this.owner;
                View view = (View) this.payload;
                int top = view.getTop();
                int bottom = view.getBottom();
                ScrollView scrollView = menuPopup.scrollView;
                int scrollY = scrollView.getScrollY();
                int height = scrollView.getHeight();
                // A scroll view that has not been laid out reports height 0, and no visible window
                // can be computed from it.
                if (height <= 0) {
                    return;
                }
                // Keep the view a small margin inside the visible area
                int margin = (int) (menuPopup.density * 24.0f);
                // Example: density 2 gives a margin of 48. A top of 100 with scrollY 200 moves
                // scrollY to 52. A bottom of 900 with scrollY 200 and height 600 gives 948 > 800,
                // so scrollY becomes 348.
                if (top - margin < scrollY) {
                    scrollY = Math.max(0, top - margin);
                } else if (bottom + margin > scrollY + height) {
                    scrollY = (bottom + margin) - height;
                }
                // Scrolls only when the target differs from the current position; the flag picks
                // animated or immediate movement.
                if (scrollY != scrollView.getScrollY()) {
                    if (this.flag) {
                        scrollView.smoothScrollTo(0, scrollY);
                        return;
                    } else {
                        scrollView.scrollTo(0, scrollY);
                        return;
                    }
                }
                return;
            case 1:
                CinemarchyActivity cinemarchyActivity = (CinemarchyActivity) this.owner;
                ArrayList items = new ArrayList();
                File file = (File) this.payload;
                // A missing cache file yields 0, which makes `fresh` false and forces a fetch.
                long lastModified = file.isFile() ? file.lastModified() : 0L;
                // The cached feed is reused for six hours unless a refresh is forced
                boolean fresh = lastModified > 0 && System.currentTimeMillis() - lastModified < 21600000;
                if (this.flag || !fresh) {
                    try {
                        byte[] feed = CinemarchyActivity.fetchFeedBytes();
                        items = OmarchyUtils.parseVideoFeed(feed);
                        if (items.isEmpty()) {
                            error = "feed unreadable";
                        } else {
                            // The feed is written to a temporary file and then renamed, so a
                            // partial write never replaces the cache. If the rename fails, the
                            // temporary file is deleted, the old cache stays, and the fetched
                            // items are still used.
                            File tmpFile = new File(file.getPath() + ".tmp");
                            try (OutputStream fileOutputStream = new FileOutputStream(tmpFile)) {
                                fileOutputStream.write(feed);
                            }
                            if (!tmpFile.renameTo(file)) {
                                tmpFile.delete();
                            }
                            // The timestamp is set to now even when the rename failed.
                            lastModified = System.currentTimeMillis();
                            error = "";
                        }
                    } catch (Throwable th) {
                        // Any throwable from fetching, parsing or writing lands here. It is
                        // reduced to one of two messages, and any items already parsed are kept.
                        error = th instanceof FileNotFoundException ? "feed not found" : "no network";
                    }
                }
                // The cache is read whenever the list is still empty: after a failed fetch, an
                // unreadable feed, or a fresh cache that skipped the fetch. A parse failure leaves
                // the list empty.
                if (items.isEmpty() && file.isFile()) {
                    try {
                        items = OmarchyUtils.parseVideoFeed(OmarchyUtils.readFileBytes(file));
                    } catch (Throwable ignored) {
                    }
                }
                // An error is passed on only when nothing could be shown, so stale cached items
                // hide a network failure.
                String message = items.isEmpty() ? error : "";
                cinemarchyActivity.uiHandler.post(new ListUpdater(cinemarchyActivity, items, message, lastModified));
                return;
            case 2:
                MainActivity mainActivity = (MainActivity) this.owner;
                if (mainActivity.autoPlay) {
                    // The flag is cleared before publishing, so only the first such task after
                    // autoPlay is set reports anything.
                    mainActivity.autoPlay = false;
                    boolean success = this.flag;
                    // Success publishes 100, "ok" and an empty action; failure publishes -1,
                    // "failed" and "install", along with the package name.
                    mainActivity.publishUpdate(success ? 100 : -1, success ? "ok" : "failed", !success ? "install" : "", (String) this.payload);
                    return;
                }
                return;
            case 3:
                Context context = (Context) this.payload;
                MainActivity homeActivity = (MainActivity) this.owner;
                boolean enabled = this.flag;
                // A true flag skips the settings lookup entirely.
                if (enabled) {
                    result = Boolean.TRUE;
                } else {
                    try {
                        String components = Settings.Secure.getString(context.getContentResolver(), "screensaver_components");
                        // Component entries are of the form package/class, so the trailing "/"
                        // matches this package's components only. A RuntimeException from the
                        // lookup counts as disabled.
                        if (components != null && components.contains(context.getPackageName() + "/")) {
                            enabled = true;
                        }
                        result = Boolean.valueOf(enabled);
                    } catch (RuntimeException e) {
                        result = Boolean.FALSE;
                    }
                }
                homeActivity.handler.post(new DeferredActionRunnable(homeActivity, ((Boolean) result).booleanValue(), 0));
                return;
            case 4:
                LinkService linkService = (LinkService) this.owner;
                boolean powerOn = this.flag;
                TvSettings tvSettings = (TvSettings) this.payload;
                byte[] packet = null;
                // A packet is built only when powering on with a non-empty MAC that parses;
                // otherwise only the event below is sent.
                if (powerOn) {
                    if (!tvSettings.pcMac.isEmpty()) {
                        String mac = tvSettings.pcMac;
                        String broadcastAddress = tvSettings.pcBroadcast;
                        byte[] macBytes = RemotePaneUtils.parseMacAddress(mac);
                        if (macBytes != null) {
                            // Wake-on-LAN magic packet: six 0xFF bytes followed by the MAC sixteen times
                            byte[] magic = new byte[102];
                            packet = magic;
                            while (index < 6) {
                                magic[index] = -1;
                                index++;
                            }
                            for (int copy = 0; copy < 16; copy++) {
                                // The copies land at offsets 6, 12, …, 96, filling the 102 bytes
                                // (6 + 16 × 6).
                                System.arraycopy(macBytes, 0, packet, (copy * 6) + 6, 6);
                            }
                        }
                        if (packet != null) {
                            // The wake-all address (255.255.255.255 unless set) is always a target.
                            // The configured address is added only as a dotted IPv4 with parts
                            // 0-255, and the set drops a duplicate.
                            LinkedHashSet targets = new LinkedHashSet();
                            targets.add(tvSettings.pcWakeAll);
                            if (broadcastAddress != null && broadcastAddress.matches("^(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}$")) {
                                targets.add(broadcastAddress);
                            }
                            try {
                                try (DatagramSocket datagramSocket = new DatagramSocket()) {
                                    datagramSocket.setBroadcast(true);
                                    // Three rounds, each sending to every target on ports 9 and 7,
                                    // with a 150 ms pause between rounds. A failed send is ignored
                                    // so that the remaining targets still get the packet. An
                                    // interrupt restores the interrupt flag and ends the rounds
                                    // early.
                                    for (int attempt = 0; attempt < 3; attempt++) {
                                        Iterator it = targets.iterator();
                                        while (it.hasNext()) {
                                            String address = (String) it.next();
                                            for (int port : new int[]{9, 7}) {
                                                try {
                                                    datagramSocket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(address), port));
                                                } catch (Exception e2) {
                                                }
                                            }
                                        }
                                        try {
                                            Thread.sleep(150L);
                                        } catch (InterruptedException e3) {
                                            Thread.currentThread().interrupt();
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e4) {
                            }
                        }
                    }
                }
                // The power event goes out whether or not a packet was sent, but only while the
                // server runs and has at least one client. Send errors are swallowed.
                if (linkService.isServerRunning()) {
                    if (linkService.server.clients.size() != 0) {
                        try {
                            linkService.server.sendEvent("tv_power", new JSONObject().put("state", powerOn ? "on" : "standby"));
                            return;
                        } catch (Exception e5) {
                            return;
                        }
                    }
                    return;
                }
                return;
            case 5:
                String target = (String) this.payload;
                LinkService service = (LinkService) this.owner;
                try {
                    Context serviceContext = service.context;
                    boolean teletext = this.flag;
                    // The flag selects teletext or the guide; `target` appears only in the log
                    // message.
                    serviceContext.startActivity(teletext ? TeletextActivity.createIntent(serviceContext) : GuideActivity.createIntent(serviceContext));
                    return;
                } catch (RuntimeException e6) {
                    Log.w("OmarchyLink", "open " + target + ": " + e6);
                    return;
                }
            case 6:
                RadioPlayer radioPlayer = (RadioPlayer) this.owner;
                RadioStation radioStation = (RadioStation) this.payload;
                String url = radioStation.url;
                Pattern pattern = RadioStationParser.STATION_ID_PATTERN;
                String path = url.toLowerCase(Locale.ROOT).replaceAll("[?#].*$", "");
                String streamUrl = null;
                if (!path.endsWith(".pls") && !path.endsWith(".m3u")) {
                    streamUrl = url;
                } else {
                    // Playlists resolve to their first http(s) entry
                    String playlist = FeedParser.fetchText(url);
                    String candidate = null;
                    if (playlist != null) {
                        String[] lines = playlist.split("\\r?\\n");
                        int count = lines.length;
                        for (; index < count; index++) {
                            String line = lines[index].trim();
                            if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[")) {
                                int indexOf = line.indexOf(61);
                                if (line.toLowerCase(Locale.ROOT).startsWith("file") && indexOf > 0) {
                                    line = line.substring(indexOf + 1).trim();
                                }
                                if (line.startsWith("http://") || line.startsWith("https://")) {
                                    candidate = line;
                                    break;
                                }
                            }
                        }
                    }
                    // A candidate rejected by isAllowedUrl leaves streamUrl null, and null is
                    // still posted, as it is when no candidate was found.
                    if (candidate == null || RadioStationParser.isAllowedUrl(candidate, this.flag)) {
                        streamUrl = candidate;
                    }
                }
                radioPlayer.handler.post(new BackgroundTask3(radioPlayer, streamUrl, radioStation, 14));
                return;
            case 7:
                boolean confirm = this.flag;
                String sceneName = (String) this.payload;
                int sceneDefault = SceneActivity.defaultValue;
                SceneActivity sceneActivity = (SceneActivity) this.owner;
                try {
                    // A failing resolveScene leaves `result` null, which the follow-up task treats
                    // as nothing to report.
                    result = LinkService.resolveScene(sceneName, confirm);
                } catch (Exception e7) {
                }
                // Kind 8 reaches the default branch on the scene's handler, carrying confirm as
                // the flag and the resolved object as the payload.
                sceneActivity.handler.post(new BackgroundTask2(sceneActivity, confirm, result, 8));
                return;
            default:
                int sceneDefault2 = SceneActivity.defaultValue;
                SceneActivity scene = (SceneActivity) this.owner;
                // A toast appears only when confirmed with a non-null response; its text depends
                // on whether the state is "saved". The activity finishes in every case.
                if (this.flag) {
                    JSONObject response = (JSONObject) this.payload;
                    if (response != null) {
                        Toast.makeText(scene, "saved".equals(response.optString("state")) ? "\u2713" : "\u25b6 \u2713", 0).show();
                    }
                }
                scene.finish();
                return;
        }
    }

    /**
     * This constructor and the next store the same four fields; they differ only in parameter
     * order.
     */
    public BackgroundTask2(Object owner, Object payload, boolean flag, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.flag = flag;
    }

    public BackgroundTask2(Object owner, boolean flag, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.flag = flag;
        this.payload = payload;
    }
}
