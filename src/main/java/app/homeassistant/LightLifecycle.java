/*
 * Follows activity start and stop counts to decide when the app is entered or left and drives the
 * lights from that. Any start while stopped runs onEnter, which may queue TaskRunnable2 and pushes
 * a colour; when the started count reaches zero outside a configuration change, leaveTimer is
 * posted 2.5 s later, and a start before then cancels it. onLeave queues BackgroundTask3 with
 * "off" or "restore", or nothing, per the "leave" preference. Lifecycle callbacks and handler
 * posts run on the main thread, while network work goes to LightHubs' executor.
 */
package app.homeassistant;

import app.config.ActionRunnable;
import app.ui.SpeechCallbackImpl;
import app.ui.BackgroundTask3;
import app.ui.AmbilightClient;
import app.ui.SpeechCallbackImpl;
import app.ui.TaskRunnable2;
import app.ui.ThemePalette;
import app.ui.TvSettings;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorravio.home.CinemarchyActivity;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;

public final class LightLifecycle implements Application.ActivityLifecycleCallbacks {
     private static final long pendingDelayMs = 2500L;

    public static LightLifecycle instance;

    public final Context appContext;
    public final SpeechCallbackImpl settings;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted by onActivityStopped and removed in onEnter and onLeave, so at most one is pending.
     */
    public final ActionRunnable leaveTimer = new ActionRunnable(20, this);

    public Activity currentActivity;
    /**
     * Number of started activities, clamped at zero so an unmatched stop cannot make it negative.
     */
    public int startedCount;
    /**
     * True while the app counts as left; guards onEnter and onLeave so each runs its work once per
     * transition.
     */
    public boolean stopped;

    public LightLifecycle(Context context, SpeechCallbackImpl settings) { appContext = context; this.settings = settings; }

    /**
     * Called once after registration, before the first activity start: marks the app as left, so
     * that start is an enter that snapshots the lights and pushes the theme colour.
     */
    public void start() { stopped = true; }

    public void onEnter(Activity activity) {
        // Cancelling first keeps a quick return between activities from being treated as a leave.
        handler.removeCallbacks(leaveTimer);
        if (!stopped) return;
        stopped = false;
        restoreSnapshot();
        // Inside this block settings names the cached TvSettings, shadowing the field of the same
        // name.
        if (activity != null && settings.isSpeechEnabled()) {
            boolean cinema = activity instanceof CinemarchyActivity;
            ExecutorService executor = AmbilightClient.executor;
            TvSettings settings = TvSettings.loadCached(activity);
            if (!"off".equals(settings.ambilightMode)) {
                ThemePalette colors = ThemePalette.current();
                boolean darken = cinema || "cinema".equals(settings.ambilightMode);
                // Cinemarchy sends its own dimmed colour to the TV; any other screen pushes the theme
                // to the lamps, the TV's JointSpace and the LED strip.
                if (!cinema) AmbilightClient.pushAmbilight(activity);
                else LightHubs.pushColor(activity, colors.accent, colors.brightMagenta, colors.background, settings.ambilightBrightness, darken);
            }
        }
    }

    public void onLeave() {
        handler.removeCallbacks(leaveTimer);
        if (stopped) return;
        stopped = true;
        if (!settings.isSpeechEnabled()) return;
        Context context = appContext;
        LightBridge hub = LightHubs.currentHub(context);
        if (hub == null || !hub.isConfigured()) return;
        String snapshot = LightSupport.getPref(context, "snapshot"), leave = LightSupport.getPref(context, "leave");
        // shouldOff is true for "keep", which maps to "none" and sends nothing; "restore" needs a
        // saved snapshot, and anything else, e.g. leave "restore" with snapshot "", falls back to
        // "off".
        boolean shouldOff = "keep".equals(LightSupport.normalizeLeaveMode(leave)),
                shouldRestore = "restore".equals(LightSupport.normalizeLeaveMode(leave)) && !snapshot.isEmpty();
        String mode = shouldOff ? "none" : (shouldRestore ? "restore" : "off");
        if (!"none".equals(mode)) {
            // The store is cleared before queueing while the task still gets the old value; the
            // empty store lets restoreSnapshot queue its task on the next enter.
            if ("restore".equals(mode)) LightSupport.setPref(context, "snapshot", "");
            LightHubs.post(new BackgroundTask3((Serializable) mode, (Object) hub, (Object) snapshot, 18));
        }
    }

    public void restoreSnapshot() {
        if (!settings.isSpeechEnabled()) return;
        Context context = appContext;
        String leave = LightSupport.getPref(context, "leave");
        boolean hasSnapshot = !LightSupport.getPref(context, "snapshot").isEmpty();
        // Queues only in restore mode and only while no snapshot is stored, so an existing one is
        // left in place.
        if (!"restore".equals(LightSupport.normalizeLeaveMode(leave)) || hasSnapshot) return;
        LightBridge hub = LightHubs.currentHub(context);
        if (hub != null && hub.isConfigured()) LightHubs.post(new TaskRunnable2(27, this, hub));
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override
    public void onActivityResumed(Activity activity) { currentActivity = activity; }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        // Every start calls onEnter; its stopped guard turns moves between activities into just
        // cancelling leaveTimer.
        startedCount = Math.max(0, startedCount + 1);
        currentActivity = activity;
        onEnter(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        int started = Math.max(0, startedCount - 1);
        startedCount = started;
        if (activity == currentActivity) currentActivity = null;
        // A configuration change stops and restarts the activity, so it must not arm the delayed
        // leave.
        if (started != 0 || activity.isChangingConfigurations()) return;
        handler.removeCallbacks(leaveTimer);
        handler.postDelayed(leaveTimer, pendingDelayMs);
    }
}
