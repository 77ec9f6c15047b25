/*
 * Hosts the bundled arcade web page in a full-screen WebView and feeds it remote-control input and
 * pad state. onCreate packs the language, sound, PC flag and theme colours as JSON into the URL
 * fragment, builds the WebView and creates the pad server, starting it on a background thread.
 * dispatchKeyEvent turns D-pad and button keys into calls to the page's host object, and
 * sendPlayers pushes the pad address and player list to the page. Pause, resume and destroy are
 * passed on to the page, the WebView and the pad server.
 */
package com.dorravio.home;

import app.decoder.ActionCallback;

import app.config.ActionRunnable;
import app.config.Utils;

import app.ui.ArcadeBridge;
import app.ui.ArcadeTask;
import app.ui.AssetWebClient;
import app.ui.LinkService;
import app.ui.LocalHttpServer;
import app.ui.ScreenOverlayView;
import app.ui.ShellResultCallback;
import app.ui.ThemePalette;
import app.ui.TvSettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Arcade games page, bundled in the app's assets and shown in a WebView; remote
 * keys are forwarded to the page.
 */
public final class ArcadeActivity extends Activity {

    public static final int DEFAULT_VALUE;

    public FrameLayout container;
    public WebView webView;
    public LocalHttpServer padServer;
    /** Last state sent to the page via pad(). */
    public String lastPadState = "null";
    public int playerSlot;
    public boolean streaming;
    public String pageUrl;
    /** Renderer crashes so far; the first rebuilds the page, the second closes the arcade. */
    public int renderCrashCount;
    public final Handler handler = new Handler(Looper.getMainLooper());

    static {
        DEFAULT_VALUE = 0;
    }

    public static void start2(Context context) {
        context.startActivity(new Intent(context, ArcadeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public final void attachBaseContext(Context base) {
        // Wraps the base context with the one from TvSettings.localizedContext before the activity
        // uses it.
        super.attachBaseContext(TvSettings.localizedContext(base));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        container = new FrameLayout(this);
        container.setBackgroundColor(0xFF000000);
        setContentView(container);
        TvSettings settings = TvSettings.loadCached(this);
        // The theme rides along in the URL fragment.
        StringBuilder url = new StringBuilder("https://appassets.androidplatform.net/assets/games/index.html#");
        // Filled field by field; if a put fails, the fields added so far are still sent.
        JSONObject hash = new JSONObject();
        try {
            ThemePalette theme = ThemePalette.current();
            hash.put("lang", java.util.Locale.getDefault().toLanguageTag());
            hash.put("sound", settings.arcadeSound);
            hash.put("pc", settings.arcadePcTheme && LinkService.isPcConnected());
            JSONObject colors = new JSONObject();
            colors.put("name", theme.name);
            colors.put("background", toHexColor(theme.background));
            colors.put("foreground", toHexColor(theme.foreground));
            colors.put("accent", toHexColor(theme.accent));
            colors.put("magenta", toHexColor(theme.brightMagenta));
            colors.put("red", toHexColor(theme.red));
            colors.put("green", toHexColor(theme.green));
            colors.put("yellow", toHexColor(theme.yellow));
            colors.put("cyan", toHexColor(theme.cyan));
            colors.put("blue", toHexColor(theme.blue));
            colors.put("bright_foreground", toHexColor(theme.brightForeground));
            hash.put("theme", colors);
        } catch (Exception ignore) {
        }
        // Uri.encode escapes the JSON so it survives inside the fragment.
        pageUrl = url.append(android.net.Uri.encode(hash.toString())).toString();
        ScreenOverlayView.attach(this, container, settings.retroCrt);
        // Without a WebView there is nothing to show, so the activity closes before the pad server
        // is created.
        if (!createWebView()) {
            finish();
            return;
        }
        padServer = new LocalHttpServer(getAssets(), new ActionCallback(3, this));
        new Thread(new ArcadeTask(this, 0), "arcade-pad-start").start();
    }

    public final boolean createWebView() {
        WebView candidate;
        try {
            // WebView construction can throw, for example when no WebView implementation is
            // available; any Throwable is treated as failure.
            candidate = new WebView(this);
        } catch (Throwable error) {
            return false;
        }
        candidate.setBackgroundColor(0xFF000000);
        candidate.setFocusable(false);
        candidate.setVerticalScrollBarEnabled(false);
        candidate.setHorizontalScrollBarEnabled(false);
        WebSettings settings = candidate.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content access are switched off; the page is loaded from the appassets address
        // through the AssetWebClient.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        WebViewClient confinement = new AssetWebClient(this, getAssets(), 1);
        candidate.setWebViewClient(confinement);
        // The page reaches the ArcadeBridge under this name; onDestroy removes it again before
        // destroying the view.
        candidate.addJavascriptInterface(new ArcadeBridge(this), "OmarchyAndroid");
        // Published only after setup succeeds, so the other methods see either null or a fully
        // configured view.
        webView = candidate;
        container.addView(candidate, new FrameLayout.LayoutParams(-1, -1));
        candidate.loadUrl(pageUrl);
        return true;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        String withKey = null;
        if (code == KeyEvent.KEYCODE_DPAD_UP) { withKey = "up"; }
        else if (code == KeyEvent.KEYCODE_DPAD_DOWN) { withKey = "down"; }
        else if (code == KeyEvent.KEYCODE_DPAD_LEFT) { withKey = "left"; }
        else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) { withKey = "right"; }
        else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_SPACE || code == KeyEvent.KEYCODE_NUMPAD_ENTER
                || code == KeyEvent.KEYCODE_BUTTON_A) {
            withKey = "ok";
        }
        else if (code == KeyEvent.KEYCODE_BUTTON_B || code == KeyEvent.KEYCODE_BACK
                || code == KeyEvent.KEYCODE_ESCAPE) {
            // BACK is forwarded to the page as well, so while a WebView exists it does not close
            // the activity here.
            withKey = "back";
        }
        if (withKey != null && webView != null) {
            // Forwarded on key down only; the key up is consumed as well
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                webView.evaluateJavascript(Utils.concat3("window.OmarchyArcadeHost&&OmarchyArcadeHost.key('", withKey, "')"),
                        new ShellResultCallback(this, withKey));
            }
            // Mapped keys are consumed for both down and up, so the system never sees the up event
            // of a forwarded key.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Sends the pad server URL and the player list to the page. */
    public final void sendPlayers(ArrayList<?> players) {
        // Nothing is sent until the pad server has a pairing code.
        if (padServer == null || padServer.pairingCode == null) return;
        try {
            // Example state: {"url": code, "players": [...]}, kept in lastPadState as well as
            // sent.
            lastPadState = new JSONObject().put("url", padServer.pairingCode)
                    .put("players", new JSONArray(players)).toString();
        } catch (Exception ignore) {
            return;
        }
        if (webView != null) {
            webView.evaluateJavascript("window.OmarchyArcadeHost&&OmarchyArcadeHost.pad(" + lastPadState + ")", null);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (webView != null) {
            // The page is told to pause before the WebView itself is paused.
            webView.evaluateJavascript("window.OmarchyArcadeHost&&OmarchyArcadeHost.pause()", null);
            webView.onPause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public final void onDestroy() {
        if (streaming) {
            // Cleared first so the streaming cleanup runs only once per activity.
            streaming = false;
            if (LinkService.isPcConnected()) {
                LinkService.notifyAgentText(ThemePalette.current().name);
            }
        }
        if (padServer != null) {
            LocalHttpServer server = padServer;
            // The field is cleared before stopping, so nothing else reaches the server while its
            // thread shuts it down.
            padServer = null;
            // Released off the UI thread
            new Thread(new ActionRunnable(3, server), "arcade-pad-stop").start();
        }
        if (webView != null) {
            // The bridge is removed before destroy, so the page cannot call it while the view is
            // torn down.
            webView.removeJavascriptInterface("OmarchyAndroid");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /** ARGB → "#rrggbb" (alpha dropped). */
    public static String toHexColor(int argb) {
        // Masking off alpha and zero-padding to six digits: 0xFF00000A gives "#00000a".
        return String.format(java.util.Locale.ROOT, "#%06x", argb & 0x00FFFFFF);
    }
}
