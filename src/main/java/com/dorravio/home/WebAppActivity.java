/*
 * Hosts one web page full-screen in a WebView driven by a TV remote, started through launch or
 * launchDesktop with id, name, url and ua extras. onCreate checks the URL and builds a FrameLayout
 * holding the WebView, a hidden cursor dot, a corner label and a full-screen empty view. It then
 * sets up cookies and settings and either loads the URL or restores saved state. dispatchKeyEvent
 * routes remote keys: key 4 walks page history, and key 82 or a long centre press opens the popup
 * menu. In cursor mode, arrows move the dot and keys 23 and 66 tap the page where it sits. The
 * lifecycle overrides pause, resume, save and destroy the WebView, and end the process when the
 * activity finishes.
 */
package com.dorravio.home;

import app.config.ActionRunnable;

import app.ui.AmbilightClient;
import app.ui.ContextMenuPopup;
import app.ui.DismissListener;
import app.ui.HomeUtils;
import app.ui.MenuBuilder;
import app.ui.ThemePalette;
import app.ui.TvSettings;
import app.ui.WebApp;
import app.ui.WebAppMenuAction;
import app.ui.WebAppViewClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebAppActivity extends Activity {
    public static final int DEFAULT_MODE = 0;
    public WebView webView;
    public View cursorView;
    public TextView emptyView;
    public TextView messageView;
    /**
     * Read from the id extra; the value x makes media playback need a user gesture.
     */
    public String appId;
    /**
     * Either desktop or any other value, which selects the mobile agent; applyUserAgent and
     * showMenu both read it.
     */
    public String uaMode;
    /**
     * The WebView's default agent, captured once in onCreate, so applyUserAgent always rewrites
     * from the unmodified string and never from an earlier rewrite.
     */
    public String userAgent;
    public boolean pageLoaded;
    /**
     * Changes how dispatchKeyEvent treats arrow keys and keys 23 and 66.
     */
    public boolean cursorMode;
    /** The x.com keys hint is shown once per activity. */
    public boolean keysHintShown;
    /**
     * Cursor centre in WebView pixels; while it moves it is kept at least 24 dp inside every edge.
     */
    public float cursorX;
    public float cursorY;
    /**
     * Number of arrow key-downs in the current hold; any key-up in cursor mode resets it, and it
     * drives the cursor's acceleration.
     */
    public int scrollStep;
    public ContextMenuPopup popupMenu;
    /**
     * Runnable that showLabel posts on messageView 1600 ms after showing text; showMenu cancels it
     * before showing the name.
     */
    public final ActionRunnable hideLabel = new ActionRunnable(17, this);

    /**
     * Sends the ambilight settings first, then starts this activity with the app's id, name, url
     * and ua as extras, which onCreate and showMenu read back.
     */
    public static void launch(Context caller, WebApp app) {
        AmbilightClient.sendAmbilightSettings(caller);
        caller.startActivity(new Intent(caller, WebAppActivity.class).putExtra("id", app.id).putExtra("name", app.name).putExtra("url", app.url).putExtra("ua", app.ua).addFlags(335544320));
    }

    /**
     * Variant for any named URL: the id is derived from the name with TvSettings.slugify, and the
     * ua extra is fixed to desktop.
     */
    public static void launchDesktop(Context caller, String name, String url) {
        String id = TvSettings.slugify(name);
        AmbilightClient.sendAmbilightSettings(caller);
        caller.startActivity(new Intent(caller, WebAppActivity.class).putExtra("id", id).putExtra("name", name).putExtra("url", url).putExtra("ua", "desktop").addFlags(335544320));
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(TvSettings.localizedContext(newBase));
    }

    public final void applyUserAgent() {
        WebSettings settings = this.webView.getSettings();
        if ("desktop".equals(this.uaMode)) {
            Matcher chrome = Pattern.compile("Chrome/([\\d.]+)").matcher(this.userAgent);
            String version = chrome.find() ? chrome.group(1) : "120.0.0.0";
            settings.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/" + version + " Safari/537.36");
        } else {
            settings.setUserAgentString(this.userAgent.replace("; wv)", ")").replaceAll("Version/\\d+(\\.\\d+)* ", ""));
        }
    }

    public final void showLabel(String text) {
        this.messageView.setText(text);
        this.messageView.setVisibility(View.VISIBLE);
        // Removing the pending hide before reposting restarts the timer, so the label stays up for
        // a full 1600 ms after the latest call.
        this.messageView.removeCallbacks(this.hideLabel);
        this.messageView.postDelayed(this.hideLabel, 1600L);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Without a WebView, only a key 4 down while the empty view is visible is handled, and it
        // closes the activity; every other key goes to the default dispatch.
        if (this.webView == null) {
            if (event.getKeyCode() == 4 && event.getAction() == 0 && this.emptyView != null && this.emptyView.getVisibility() == 0) {
                finish();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        int keyCode = event.getKeyCode();
        boolean keyDown = event.getAction() == 0;
        // Key 82 is handled in the final branches: its down is swallowed and its up opens the
        // menu.
        if (keyCode != 82) {
            // Key 4 is consumed on both down and up but acts only on up: it goes back one page
            // when there is history, otherwise it closes the activity.
            if (keyCode == 4) {
                if (!keyDown) {
                    if (this.webView.canGoBack()) {
                        this.webView.goBack();
                    } else {
                        finish();
                    }
                }
                return true;
            } else if (this.cursorMode) {
                float density = getResources().getDisplayMetrics().density;
                // A key-up in cursor mode ends an arrow hold, so the next press starts again at
                // the slowest step.
                if (!keyDown) {
                    this.scrollStep = 0;
                    if (keyCode == 23 || keyCode == 66) {
                        // Synthesize a tap at the cursor position
                        long now = SystemClock.uptimeMillis();
                        MotionEvent down = MotionEvent.obtain(now, now, 0, this.cursorX, this.cursorY, 0);
                        MotionEvent up = MotionEvent.obtain(now, 40 + now, 1, this.cursorX, this.cursorY, 0);
                        down.setSource(4098);
                        up.setSource(4098);
                        this.webView.dispatchTouchEvent(down);
                        this.webView.dispatchTouchEvent(up);
                        // Both events came from MotionEvent.obtain's pool and are handed back once
                        // dispatched.
                        down.recycle();
                        up.recycle();
                    }
                    // Arrow key-ups are consumed because their downs were. Other key-ups,
                    // including keys 23 and 66 after the tap is sent, fall through to the default
                    // dispatch.
                    return keyCode == 21 || keyCode == 22 || keyCode == 19 || keyCode == 20 || super.dispatchKeyEvent(event);
                } else if (keyCode == 23 || keyCode == 66) {
                    return true;
                } else if (keyCode == 21 || keyCode == 22 || keyCode == 19 || keyCode == 20) {
                    // Cursor speeds up while the key is held; the page scrolls when it reaches an edge
                    this.scrollStep++;
                    // The step starts at 11 dp and grows by 3 dp per repeat, capped at 48 dp: step
                    // 13 gives 47 and step 14 onward gives 48, then it is scaled by density into
                    // pixels.
                    float stepPx = Math.min(48, 8 + (this.scrollStep * 3)) * density;
                    float dx = keyCode == 21 ? -stepPx : keyCode == 22 ? stepPx : 0.0f;
                    float dy = keyCode == 19 ? -stepPx : keyCode == 20 ? stepPx : 0.0f;
                    // When the cursor goes past the 24 dp margin, the overshoot is scrolled into
                    // the page and the cursor is pinned at the margin. For example, height 1080 px
                    // at density 2 gives a margin of 48; cursorY 1050 scrolls down 18 px and sets
                    // cursorY to 1032.
                    float margin = 24.0f * density;
                    this.cursorX += dx;
                    this.cursorY += dy;
                    if (this.cursorY > this.webView.getHeight() - margin) {
                        this.webView.scrollBy(0, (int) (this.cursorY - (this.webView.getHeight() - margin)));
                        this.cursorY = this.webView.getHeight() - margin;
                    } else if (this.cursorY < margin) {
                        this.webView.scrollBy(0, (int) (this.cursorY - margin));
                        this.cursorY = margin;
                    }
                    if (this.cursorX > this.webView.getWidth() - margin) {
                        this.webView.scrollBy((int) (this.cursorX - (this.webView.getWidth() - margin)), 0);
                        this.cursorX = this.webView.getWidth() - margin;
                    } else if (this.cursorX < margin) {
                        this.webView.scrollBy((int) (this.cursorX - margin), 0);
                        this.cursorX = margin;
                    }
                    positionCursor();
                    return true;
                } else {
                    return super.dispatchKeyEvent(event);
                }
            } else if ((keyCode == 23 || keyCode == 66) && keyDown && event.getRepeatCount() == 12) {
                showMenu();
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        } else if (!keyDown) {
            showMenu();
            return true;
        } else {
            return true;
        }
    }

    /**
     * Offsets by half the dot's size so its centre, not its top-left corner, lands on the cursor
     * point; the size is only known after layout.
     */
    public final void positionCursor() {
        this.cursorView.setTranslationX(this.cursorX - (this.cursorView.getWidth() / 2.0f));
        this.cursorView.setTranslationY(this.cursorY - (this.cursorView.getHeight() / 2.0f));
    }

    /**
     * Builds a new popup on each call, titled with the name extra. Each row carries a
     * WebAppMenuAction with index 0 to 3, and the first two rows show the current cursor and agent
     * state as their value.
     */
    public final void showMenu() {
        this.popupMenu = new ContextMenuPopup(this, 360);
        MenuBuilder items = new MenuBuilder(getIntent().getStringExtra("name"));
        items.addItem(getString(R.string.web_menu_cursor), getString(this.cursorMode ? R.string.web_menu_exit_mouse : R.string.common_enter), new WebAppMenuAction(this, 0));
        String string = getString(R.string.common_mode);
        int i = R.string.web_menu_ua_mobile;
        if ("desktop".equals(this.uaMode)) {
            i = R.string.web_menu_ua_desktop;
        }
        items.addItem(string, getString(i), new WebAppMenuAction(this, 1));
        items.addItem(getString(R.string.web_menu_reload), null, new WebAppMenuAction(this, 2));
        items.addItem(getString(R.string.webapp_menu_close), null, new WebAppMenuAction(this, 3));
        // Cancelling the pending hide keeps the name label visible while the popup, anchored to
        // that label, is shown.
        this.messageView.removeCallbacks(this.hideLabel);
        this.messageView.setText(getIntent().getStringExtra("name"));
        this.messageView.setVisibility(View.VISIBLE);
        this.popupMenu.onDismissListener = new DismissListener(2, this);
        this.popupMenu.show(this.messageView, items);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        this.appId = intent.getStringExtra("id");
        this.uaMode = intent.getStringExtra("ua");
        String url = intent.getStringExtra("url");
        // Only http and https URLs are accepted; a missing URL or any other scheme closes the
        // activity before any view is built.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
            finish();
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(ThemePalette.themeColor(-15066330));
        if (Build.VERSION.SDK_INT >= 28) {
            OmarchyApp.setWebViewProcessSuffix(getPackageName());
        }
        try {
            // Catching Throwable means errors as well as exceptions from WebView creation lead to
            // the external-viewer fallback.
            this.webView = new WebView(this);
        } catch (Throwable e) {
            // No usable WebView: hand the URL to another app instead
            Toast.makeText(this, R.string.web_no_webview, 0).show();
            // The inner catch covers the case where no app can open the URL; the activity closes
            // either way.
            try {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)).addFlags(268435456));
            } catch (Throwable ignored) {
            }
            finish();
            return;
        }
        // Children stack in the order added: page, cursor dot, corner label, then the empty view
        // over everything.
        root.addView(this.webView, new FrameLayout.LayoutParams(-1, -1));
        this.cursorView = new View(this);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(1);
        dot.setColor(ThemePalette.themeColor(-864378121));
        dot.setStroke((int) (2.0f * density), ThemePalette.themeColor(-15329762));
        this.cursorView.setBackground(dot);
        this.cursorView.setVisibility(View.GONE);
        // The dot is an 18 dp square with a 2 dp stroke, hidden until cursor mode shows it.
        int dotSize = (int) (18.0f * density);
        root.addView(this.cursorView, new FrameLayout.LayoutParams(dotSize, dotSize));
        this.messageView = new TextView(this);
        this.messageView.setTextColor(ThemePalette.themeColor(-4142347));
        this.messageView.setTextSize(13.0f);
        this.messageView.setBackgroundColor(ThemePalette.themeColor(-434760162));
        this.messageView.setPadding((int) (12.0f * density), (int) (6.0f * density), (int) (12.0f * density), (int) (6.0f * density));
        this.messageView.setTypeface(HomeUtils.getAppTypeface(this));
        this.messageView.setVisibility(View.GONE);
        FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(-2, -2, 8388661);
        int tm = (int) (16.0f * density);
        // The corner label gets 16 dp margins on top and right.
        toastParams.setMargins(0, tm, tm, 0);
        root.addView(this.messageView, toastParams);
        this.emptyView = new TextView(this);
        this.emptyView.setTextColor(ThemePalette.themeColor(-4142347));
        this.emptyView.setTextSize(17.0f);
        this.emptyView.setGravity(17);
        this.emptyView.setBackgroundColor(ThemePalette.themeColor(-15066330));
        this.emptyView.setTypeface(HomeUtils.getAppTypeface(this));
        this.emptyView.setVisibility(View.GONE);
        root.addView(this.emptyView, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so it needs the instance created
        // above.
        cookies.setAcceptThirdPartyCookies(this.webView, true);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // The default agent must be read here, before applyUserAgent overwrites it.
        this.userAgent = settings.getUserAgentString();
        applyUserAgent();
        boolean restrictMedia = false;
        if (!"x".equals(this.appId)) {
            String lowerUrl = url.toLowerCase(Locale.ROOT);
            if (lowerUrl.startsWith("https://x.com/") && !lowerUrl.startsWith("https://x.com/i/grok")) {
                restrictMedia = true;
            }
        } else {
            restrictMedia = true;
        }
        if (restrictMedia) {
            settings.setMediaPlaybackRequiresUserGesture(true);
        }
        this.webView.setWebViewClient(new WebAppViewClient(this, restrictMedia));
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.requestFocus();
        // A recreated activity restores history from the bundle written in onSaveInstanceState
        // instead of loading the URL again.
        if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(url);
        }
        // On API 26 and above, a toast warns when the WebView package's major version is below
        // 110: versionName 109.0.1 parses to 109 and shows it, while a non-numeric leading part is
        // silently ignored.
        if (Build.VERSION.SDK_INT >= 26) {
            PackageInfo wv = WebView.getCurrentWebViewPackage();
            if (!(wv == null || wv.versionName == null)) {
                try {
                    if (Integer.parseInt(wv.versionName.split("\\.")[0]) < 110) {
                        Toast.makeText(this, getString(R.string.web_old_webview, wv.versionName), Toast.LENGTH_LONG).show();
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Dismisses the popup if it is still showing, then flushes cookies and detaches the
        // WebView from its parent before destroying it. Nulling the field sends later key dispatch
        // and lifecycle calls down their null paths.
        if (this.popupMenu != null && this.popupMenu.popup.isShowing()) {
            this.popupMenu.dismiss();
        }
        if (this.webView != null) {
            CookieManager.getInstance().flush();
            ((ViewGroup) this.webView.getParent()).removeView(this.webView);
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
        // When finishing, the process is killed after super.onDestroy, which also stops anything
        // else running in it.
        if (isFinishing()) {
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cookies are flushed on every pause, even without a WebView, so they are written out
        // before the app goes to the background.
        CookieManager.getInstance().flush();
        if (this.webView != null) {
            this.webView.onPause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.webView != null) {
            this.webView.onResume();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Writes WebView history into the same bundle that onCreate restores from.
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            this.webView.saveState(outState);
        }
    }
}
