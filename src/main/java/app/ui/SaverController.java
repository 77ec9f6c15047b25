/*
 * Shows a screensaver in a black FrameLayout, normally as a JavaScript page in a WebView loaded
 * from the asset origin with an AquariumView drawn underneath. It falls back to a native
 * AquariumView when the WebView cannot be created or the settings call for it. start chooses the
 * pulse or saver page from TvSettings and requestedMode, then posts PulseWatchdog tasks on a
 * main-looper handler. destroy drops those tasks, tears down the WebView and pauses the native
 * views, which a later start restarts. Once nativeClock is set, switchToNative does nothing more.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.PixelCopy;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Salvaschermo: pagina HTML in una WebView, con ripiego sulla vista nativa
public final class SaverController {

    private static final String TAG = "DorraVio";
    private static final String ASSET_ORIGIN = "https://appassets.androidplatform.net";
    /**
     * Delay before the first run of tickTask, which is posted only for the pulse page.
     */
    private static final long TICK_MS = 2000L;

    public final Context context;
    public final FrameLayout container;
    public AquariumView clockOverlay;
    public WebView webView;                 // null = modalità nativo
    public final Handler handler = new Handler(Looper.getMainLooper());
    public AquariumView nativeClock;        // ora nativa = modalità "nativo"
    public Runnable pendingTask;
    public volatile boolean stopped;
    public volatile boolean destroyed;
    /**
     * lastCheckMs and idleMs are reset to 0 on each start, before any tick is posted.
     */
    public long lastCheckMs;
    public long idleMs;
    /**
     * Mode 0 is the periodic tick, while start posts a separate mode 1 instance for the timeout.
     */
    public final PulseWatchdog tickTask = new PulseWatchdog(this, 0);
    /**
     * Must be set before captureFrame does anything.
     */
    public Window window;
    public String lastMessage = "";
    /**
     * The value "native" makes start skip the pulse page and switch to the native view unless
     * livingEnabled is set.
     */
    public String requestedMode = "";
    /**
     * Delay after start before the mode 1 watchdog runs.
     */
    public long timeoutMs = 10000L;

    public SaverController(Context context) {
        this.context = context;
        container = new FrameLayout(context);
        container.setBackgroundColor(Color.BLACK);
        try {
            // webView is assigned only if createWebView returns. Any Throwable leaves it null, and
            // start then switches to native mode.
            container.addView(webView = createWebView(context), new FrameLayout.LayoutParams(-1, -1));
        } catch (Throwable e) {
            Log.w(TAG, "salvaschermo: WebView non disponibile (" + e + "), modalita nativo");
            webView = null;
        }
    }

    // tempo CPU del processo (utime+stime+cutime+cstime, in tick) letto da /proc/self/stat
    public static long readCpuTicks() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/stat"))) {
            String line = reader.readLine();
            // The process name in parentheses may contain spaces, so splitting begins after the
            // last ')'. fields[0] is then stat field 3, which makes fields[11..14] fields 14 to
            // 17. Any read or parse failure yields 0.
            String[] fields = line.substring(line.lastIndexOf(')') + 1).trim().split(" +");
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]) + Long.parseLong(fields[13])
                    + Long.parseLong(fields[14]);
        } catch (Exception e) {
            return 0L;
        }
    }

    // byte di un asset, sommati ricorsivamente se è una cartella
    public final long totalAssetBytes(String path) {
        try {
            String[] children = context.getAssets().list(path);
            // A folder lists its children. A file or missing path lists nothing and is opened as a
            // stream below, where a missing one throws and counts as 0.
            if (children != null && children.length > 0) {
                long total = 0L;
                for (String child : children) {
                    total += totalAssetBytes(path + "/" + child);
                }
                return total;
            }
            try (InputStream stream = context.getAssets().open(path)) {
                byte[] buffer = new byte[8192];
                long total = 0L;
                int read;
                while ((read = stream.read(buffer)) > 0) {
                    total += read;
                }
                return total;
            }
        } catch (Exception e) {
            return 0L;
        }
    }

    // Cattura un frame della finestra via PixelCopy
    public final void captureFrame(int requestCode) {
        // Runs only in WebView mode, with a window, on API 26 or later, and not after destroy.
        if (!destroyed && nativeClock == null && webView != null && window != null
                && Build.VERSION.SDK_INT >= 26) {
            Bitmap bitmap;
            try {
                // The window is copied into this 480x270 bitmap. If allocation fails, the capture
                // is skipped silently.
                bitmap = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888);
            } catch (Throwable e) {
                return;
            }
            try {
                // The result goes to PixelCopyCallback on the main-looper handler, with the bitmap
                // and requestCode.
                PixelCopy.request(window, bitmap, new PixelCopyCallback(this, bitmap, requestCode), handler);
            } catch (Throwable e) {
                Log.w(TAG, "salvaschermo: PixelCopy non disponibile: " + e);
            }
        }
    }

    public final WebView createWebView(Context context) {
        WebView view = new WebView(context);
        view.setBackgroundColor(Color.BLACK);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        view.setFocusable(false);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        TvSettings prefs = TvSettings.loadCached(context);
        // The custom screensaver name is used only when pcText is enabled.
        String text = prefs.pcText ? prefs.screensaverName : "";
        // senza testo personalizzato: testo del tema, altrimenti quello negli asset
        if (text == null || text.trim().isEmpty()) {
            String art = prefs.screensaverArt;
            if ("cinemarchy".equals(art)) {
                text = TvHelpers.bannerText(context, "cinemarchy");
            } else if ("omarchy".equals(art)) {
                text = TvHelpers.bannerText(context, "omarchy");
            } else if ("original".equals(art)) {
                text = TvHelpers.bannerText(context, "original");
            } else {
                try (InputStream stream = context.getAssets().open("saver/screensaver-tv.txt")) {
                    // available() is taken as the size of the whole asset. Math.max turns a -1
                    // from an empty stream into an empty string.
                    byte[] buffer = new byte[stream.available()];
                    int read = stream.read(buffer);
                    text = new String(buffer, 0, Math.max(0, read), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    // Used when the asset cannot be opened or read.
                    text = "OMARCHY TV";
                }
            }
        }
        TvSettings current = TvSettings.loadCached(context);
        // Drops the alpha byte of the accent colour, so 0xFF33AA55 becomes "#33aa55".
        String color = String.format(Locale.ROOT, "#%06x", current.themeSpec.accent & 0xffffff);
        JSONObject saverConfig = TvSettings.readConfigJson(context).optJSONObject("screensaver");
        JSONArray exclude = saverConfig != null ? saverConfig.optJSONArray("exclude") : null;
        // elenco degli esclusi separato da virgole
        StringBuilder builder = new StringBuilder();
        // A missing "screensaver" object or "exclude" array leaves the string empty, while
        // ["a","b"] gives "a,b".
        for (int i = 0; exclude != null && i < exclude.length(); i++) {
            builder.append(i > 0 ? "," : "");
            builder.append(exclude.optString(i));
        }
        String excluded = builder.toString();
        // The page reaches the bridge through the JavaScript name OmarchySaver.
        view.addJavascriptInterface(new SaverBridge(this, text, color, excluded, current.speed, context),
                "OmarchySaver");
        view.setWebChromeClient(new ConsoleLogClient());
        view.setWebViewClient(new AppWebViewClient(2, this));
        return view;
    }

    public final void start() {
        // A start after destroy resumes the native views that destroy paused.
        if (destroyed && nativeClock != null) nativeClock.restart();
        if (destroyed && clockOverlay != null) clockOverlay.restart();
        // Cleared here so that the checks in captureFrame and switchToNative pass again during
        // this run.
        destroyed = false;
        try {
            PackageInfo wv = Build.VERSION.SDK_INT >= 26 ? WebView.getCurrentWebViewPackage() : null;
            // Sizes are only logged, and any failure here does not stop the start.
            Log.i(TAG, "salvaschermo: WebView " + (wv != null ? wv.packageName + " " + wv.versionName : "?")
                     + ", tte.js ufficiale " + totalAssetBytes("saver/tte-js/src") + " byte, "
                     + "tte-bundle.js " + totalAssetBytes("saver/tte-bundle.js") + " byte");
        } catch (Throwable ignored) { }
        if (webView == null) {          // creazione fallita: modalità nativo
            switchToNative("nessuna WebView");
            return;
        }
        stopped = false;
        TvSettings settings = TvSettings.loadCached(context);
        // pagina pulse solo per l'arte "pulse", senza livingEnabled e senza richiesta del nativo
        boolean risingSun = !settings.livingEnabled
            && "pulse".equals(settings.screensaverArt)
            && !"native".equals(requestedMode);
        // For example, with livingEnabled false and an aquarium theme, the native view is used.
        // With livingEnabled true, the saver page always loads.
        if (!risingSun && !settings.livingEnabled
            && ("native".equals(requestedMode) || AquariumView.isAquariumTheme(settings))) {
            switchToNative("aquarium/nativo");
            return;
        }
        // The overlay is created once per controller and inserted at index 0, so it sits under the
        // WebView.
        if (clockOverlay == null) {
            // vista nativa sotto la WebView
            clockOverlay = new AquariumView(context);
            clockOverlay.setShowClock(TvSettings.loadCached(context).clock);
            clockOverlay.setWidthFraction(0.65f);
            container.addView(clockOverlay, 0, new FrameLayout.LayoutParams(-1, -1));
            clockOverlay.restart();
        }
        // la WebView parte trasparente
        webView.setAlpha(0f);
        webView.loadUrl(ASSET_ORIGIN + (risingSun ? "/assets/pulse/index.html" : "/assets/saver/index.html"));
        // Removes a tick left from an earlier start, so repeated starts do not run two tick
        // chains.
        handler.removeCallbacks(tickTask);
        lastCheckMs = 0;
        idleMs = 0;
        if (risingSun) handler.postDelayed(tickTask, TICK_MS);
        // controllo allo scadere del timeout
        handler.postDelayed(new PulseWatchdog(this, 1), timeoutMs);
    }

    public final void destroy() {
        destroyed = true;
        // Drops every task posted to this handler, including ticks and watchdogs.
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        // The native views are paused, not removed, so a later start can restart them.
        if (nativeClock != null) nativeClock.pause();
        if (clockOverlay != null) clockOverlay.pause();
    }

    // passa alla modalità nativa: toglie la WebView e mostra la vista nativa
    public final void switchToNative(String why) {
        // Does nothing after destroy, or when the native view is already active.
        if (destroyed || nativeClock != null) return;
        Log.w(TAG, "salvaschermo: modalita nativo (" + why + ")");
        if (webView != null) {
            container.removeView(webView);
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        // With the WebView gone, the overlay already at index 0 becomes the visible screen.
        if (clockOverlay != null) {
            nativeClock = clockOverlay;   // riusa la vista già presente
            clockOverlay = null;
            return;
        }
        nativeClock = new AquariumView(context);
        nativeClock.setShowClock(TvSettings.loadCached(context).clock);
        nativeClock.setWidthFraction(0.65f);
        // A new view is added only when no overlay exists yet, and it fills the container.
        container.addView(nativeClock, new FrameLayout.LayoutParams(-1, -1));
        nativeClock.restart();
    }

}
