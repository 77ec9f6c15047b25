/*
 * Keeps one floating corner window drawn over other apps in step with AgentBoard: init registers
 * an observer and lifecycle callbacks, and each refresh either removes the window or builds it
 * once and rewrites its colour and text. All state sits in static fields, so init must set
 * appContext before canShow, dp or refresh run. removeOverlay clears the window and its params,
 * which makes the next refresh build them again. A waiting agent row or a pending question intent
 * switches to the question style; otherwise, in live mode, the newest recent row is shown with its
 * progress.
 */
package app.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorravio.home.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.web.AgentBoard;
import app.web.ShiftUtil;

/**
 * Popup d'angolo sopra qualsiasi schermata: mostra il lavoro AI in corso
 * oppure la domanda di un agente in attesa.
 */
public abstract class LiveCornerOverlay {
    /**
     * Application context set by init; canShow is the only method that checks it for null.
     */
    public static Context appContext;
    /**
     * Non-null only while the window is attached; removeOverlay and a failed addView reset it to
     * null.
     */
    public static LinearLayout overlayLayout;
    public static TextView titleView;
    public static TextView subtitleView;
    /**
     * Params of the attached window: setFocusable edits its flags in place, and refresh reads them
     * to decide on the OK hint.
     */
    public static WindowManager.LayoutParams overlayParams;
    public static long lastEventAt;
    // diverso da zero: il popup non si mostra
    public static int suppressCount;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * hide and removeOverlay cancel any pending post of this task on mainHandler before they act.
     */
    public static final LiveCornerTask hideTask = new LiveCornerTask(1);

    /**
     * Keeps the application context rather than the caller's, so an Activity passed in is not
     * retained.
     */
    public static void init(Context app) {
        appContext = app.getApplicationContext();
        // il popup si aggiorna a ogni cambio di AgentBoard
        AgentBoard.INSTANCE.observers.add(new LiveCornerTask(3));
        // Lifecycle callbacks can only be registered on an Application; with any other context
        // type this step is skipped.
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(new OverlayLifecycleCallbacks());
        }
    }

    /**
     * Returns true only when every gate passes, in this order: context set, Android O or later,
     * overlay permission granted, liveCorner not "off", no suppression, neither LinkService flag
     * set, screen interactive, and no shift running. A null PowerManager skips the interactive
     * check instead of blocking.
     */
    public static boolean canShow() {
        if (appContext == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || !Settings.canDrawOverlays(appContext)) return false;
        if ("off".equals(TvSettings.loadCached(appContext).liveCorner)) return false;
        PowerManager pm = appContext.getSystemService(PowerManager.class);
        if (suppressCount != 0) return false;
        if (LinkService.inForeground || LinkService.homeVisible) return false;
        if (pm != null && !pm.isInteractive()) return false;
        if (ShiftUtil.isRunning(TvSettings.readConfigJson(appContext),
                System.currentTimeMillis())) return false; // invisibile nel turno
        return true;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the application context is not an Activity; a
     * RuntimeException is logged and swallowed, so callers get no failure signal.
     */
    public static void startActivitySafely(Intent intent) {
        try {
            appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException re) {
            Log.w("LiveCorner", "question: " + re);
        }
    }

    /**
     * Converts dp to pixels with the display density, rounded: at density 2.0 dp(14) gives 28, and
     * at 1.5 dp(9) gives 13.5, which rounds to 14.
     */
    public static int dp(int value) {
        return Math.round(value * appContext.getResources().getDisplayMetrics().density);
    }

    /** Rende il popup focusabile (tasti del telecomando) o lo rimette non focusabile. */
    public static void setFocusable(boolean focusable) {
        if (overlayLayout != null) {
            WindowManager.LayoutParams params = overlayParams;
            if (params != null) {
                if (focusable) {
                    // Clearing FLAG_NOT_FOCUSABLE lets the window receive remote-control keys;
                    // setting it again passes them back to the app underneath.
                    params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                } else {
                    params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                }
                try {
                    // The edited flags only take effect after updateViewLayout; if it throws, the
                    // error is ignored and focus is not requested.
                    appContext.getSystemService(WindowManager.class).updateViewLayout(overlayLayout, overlayParams);
                    if (focusable) {
                        overlayLayout.requestFocus();
                    }
                } catch (RuntimeException ignored) { }
            }
        }
    }

    /**
     * Every update goes through here: it removes the window when canShow fails, picks one row from
     * the AgentBoard snapshot, then creates or reuses the window.
     */
    public static void refresh() {
        if (!canShow()) { removeOverlay(); return; }
        JSONObject best = null;
        boolean waiting = false;
        try {
            JSONArray arr = AgentBoard.INSTANCE.snapshot(0, System.currentTimeMillis())
                    .optJSONArray("agents");
            long now = System.currentTimeMillis();
            // Among waiting rows, array order decides: the first one found ends the loop even if a
            // later row is newer.
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject r = arr.getJSONObject(i);
                if (r.optJSONObject("waiting") != null) { // agente in attesa: vince
                    best = r; waiting = true; break;
                }
                // modalità live: solo righe recenti (<10 min)
                if ("live".equals(TvSettings.loadCached(appContext).liveCorner)
                        && now - r.optLong("at") < 600_000
                        && (best == null || r.optLong("at") > best.optLong("at"))) {
                    // In any mode other than live, only waiting rows qualify. Example in live
                    // mode: rows at now minus 120000 and now minus 30000 both fall inside the
                    // 600000 ms window, and the second wins.
                    best = r; // il più recente vince
                }
            }
        } catch (Exception ignored) { }
        // l'intento della domanda tiene il popup anche senza riga in attesa
        if (best == null && pendingIntent == null) { removeOverlay(); return; }
        // The window is built only once per attach, and later refreshes only rewrite its
        // background and text. The version check matches canShow because TYPE_APPLICATION_OVERLAY
        // exists only from Android O.
        if (overlayLayout == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LinearLayout layout = new LinearLayout(appContext);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(dp(14), dp(8), dp(14), dp(10));
            titleView = new TextView(appContext);
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(15);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setSingleLine(true);
            subtitleView = new TextView(appContext);
            subtitleView.setTextColor(Color.WHITE);
            subtitleView.setTextSize(13);
            subtitleView.setMaxLines(2);
            subtitleView.setEllipsize(TextUtils.TruncateAt.END);
            layout.addView(titleView);
            layout.addView(subtitleView);
            // navigabile col telecomando quando reso focusabile (setFocusable)
            layout.setFocusable(true);
            layout.setOnKeyListener(new KeyNavListener(0));
            overlayLayout = layout;
            // The window is 360 dp wide and starts not focusable and not touchable, so it takes no
            // input until setFocusable(true) clears the first flag; FLAG_NOT_TOUCHABLE stays set.
            overlayParams = new WindowManager.LayoutParams(
                    dp(360), WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            // Anchored to the top-end corner; x and y move it 28 dp and 24 dp in from that corner.
            overlayParams.gravity = Gravity.TOP | Gravity.END;
            overlayParams.x = dp(28);
            overlayParams.y = dp(24);
            try {
                appContext.getSystemService(WindowManager.class)
                        .addView(overlayLayout, overlayParams);
            } catch (RuntimeException re) {
                Log.w("LiveCorner", "overlay: " + re);
                // Leaving overlayLayout null makes the next refresh try addView again.
                overlayLayout = null;
            }
        }
        if (overlayLayout == null) return;
        ThemePalette p = ThemePalette.current();
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(8));
        // The question style uses a fixed red with alpha 0xEE. Otherwise the palette colour keeps
        // its RGB and gets alpha 0xE6, so 0xFF102030 becomes 0xE6102030.
        int accent = waiting || pendingIntent != null ? 0xEED7263D : 0xE6000000 | (p.darkerBackground & 0xFFFFFF);
        bg.setColor(accent);
        overlayLayout.setBackground(bg);
        // best can be null here only when pendingIntent is set, because the earlier check returned
        // when both were null; the agent name then comes from the intent's "from" extra.
        String agent = best != null ? best.optString("agent") : pendingIntent.getStringExtra("from");
        titleView.setText((waiting || pendingIntent != null ? "\u25c6 " : "\u25cf ") + "AI LIVE \u00b7 " + agent);
        if (waiting || pendingIntent != null) {
            // With only the pending intent there is no waiting row, so the question text is empty.
            String q = best != null && best.optJSONObject("waiting") != null
                    ? best.optJSONObject("waiting").optString("question") : "";
            // The OK hint is added only while FLAG_NOT_FOCUSABLE is cleared, that is, while the
            // window is focusable.
            subtitleView.setText(appContext.getString(R.string.ai_popup_question, q)
                    + (overlayParams != null && (overlayParams.flags
                            & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0
                            ? "   OK \u203a" : ""));
        } else {
            // best is always non-null in this branch. A missing progress defaults to -1 and hides
            // the percentage, while 42 appends "  · 42%".
            int p2 = best.optInt("progress", -1);
            subtitleView.setText(best.optString("text")
                    + (p2 >= 0 ? "  \u00b7 " + p2 + "%" : ""));
        }
    }

    /** Intento della domanda in attesa: tiene il popup visibile anche senza righe. */
    public static Intent pendingIntent;

    /**
     * Cancels the pending hide and gives focus back, then reruns refresh so the window drops its
     * OK hint or disappears when nothing is left to show.
     */
    public static void hide() {
        mainHandler.removeCallbacks(hideTask);
        setFocusable(false);
        if (overlayLayout != null) {
            refresh();
        }
    }

    /**
     * Removes the window synchronously and nulls the layout and params so the next refresh builds
     * a new window; removal errors are ignored.
     */
    public static void removeOverlay() {
        mainHandler.removeCallbacks(hideTask);
        if (overlayLayout == null) return;
        try {
            appContext.getSystemService(WindowManager.class).removeViewImmediate(overlayLayout);
        } catch (RuntimeException ignored) { }
        overlayLayout = null;
        overlayParams = null;
    }
}
