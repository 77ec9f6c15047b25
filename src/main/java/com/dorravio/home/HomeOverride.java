package com.dorravio.home;

import app.ui.FrameState;
import app.ui.RemotePaneUtils;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import java.util.HashSet;

/**
 * Accessibility service that handles the launcher override mode: when the
 * stock home is back in the foreground, re-summon Omarchy TV right away.
 */
public class HomeOverride extends AccessibilityService {

    // State
    public static volatile HomeOverride instance;
    // The override stays quiet until this elapsed-realtime instant
    public static volatile long suppressUntil;
    // Stock activities to watch
    public final HashSet<String> watchedActivities = new HashSet<String>();
    // Limiter storage
    public final FrameState launchLimiter = new FrameState();


    // Service lifecycle
    @Override
    public void onServiceConnected() {
        instance = this;
        watchedActivities.clear();
        // Resolve the stock home app and its exported activities dynamically: no hardcodes
        PackageManager packageManager = getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo defaultLauncher = packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        String homePackage = defaultLauncher != null && defaultLauncher.activityInfo != null ? defaultLauncher.activityInfo.packageName : null;
        // If there is no distinct stock home (Omarchy TV is now the default launcher, or an unresolved chooser), there is nothing to override
        if ("android".equals(homePackage) || getPackageName().equals(homePackage))
            homePackage = null;
        if (homePackage != null) {
            // Watch all the home activities exported by the stock launcher
            for (ResolveInfo resolvedHome : packageManager.queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY))
                if (resolvedHome.activityInfo != null && homePackage.equals(resolvedHome.activityInfo.packageName))
                    watchedActivities.add(homePackage + '/' + resolvedHome.activityInfo.name);
        }
        // Constrain the service to just that package
        AccessibilityServiceInfo info = getServiceInfo();
        if (info != null) {
            // The service then receives only the stock launcher's events. With no stock home it
            // listens only to this app, and its activities are never watched, so nothing fires.
            info.packageNames = new String[] { homePackage == null ? getPackageName() : homePackage };
            setServiceInfo(info);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onInterrupt() {}


    // Logic
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        CharSequence packageName = event.getPackageName();
        CharSequence className = event.getClassName();
        // The key format "package/class" must match the entries built in onServiceConnected.
        if (packageName == null || className == null || !watchedActivities.contains(packageName + "/" + className)) return;
        long now = SystemClock.elapsedRealtime();
        // suppressUntil uses elapsed realtime, like now. Its default of 0 never suppresses
        // anything.
        if (now < suppressUntil) return;
        // Nothing to override while Omarchy TV is the default launcher
        if (HomeCheck.isHomeAppDefault(this)) return;
        // Stay away while the 'originale' option is on or crashes keep recurring
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("originale", MODE_PRIVATE);
        // Three or more recent crashes disable the override, the same threshold used for the HOME
        // binding in KeyMapService.
        if (!prefs.getBoolean("on", false) && RemotePaneUtils.readRecentCrashes(this, System.currentTimeMillis()).size() < 3) {
            String key = packageName + "/" + className;
            boolean allowed = false;
            synchronized (launchLimiter) {
                long sinceLast;
                // The same activity reported again within a second counts once
                boolean repeated = key.equals(launchLimiter.lastKey)
                        && (sinceLast = now - launchLimiter.lastTime) >= 0L && sinceLast < 1000L;
                // Key and time are stored even for a repeat. A stream of reports less than a
                // second apart therefore keeps counting as one.
                launchLimiter.lastKey = key;
                launchLimiter.lastTime = now;
                if (!repeated) {
                    // At most 4 launches within 15 seconds
                    long oldest = launchLimiter.launchTimes[launchLimiter.launchIndex];
                    allowed = oldest == 0L || now - oldest >= 15000L;
                }
            }
            if (!allowed) return;
            Intent back = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .setClass(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try {
                startActivity(back);
                // The slot is filled only after startActivity returns. A refused start therefore
                // does not use up any of the budget.
                synchronized (launchLimiter) {
                    int index = launchLimiter.launchIndex;
                    launchLimiter.launchTimes[index] = now;
                    launchLimiter.launchIndex = (index + 1) % 4;
                }
            } catch (RuntimeException ignored) {}
        }
    }
}
