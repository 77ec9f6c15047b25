package com.dorravio.home;

import app.ui.HomeUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;

/**
 * Boot receiver. At boot, if Omarchy TV is not the current default launcher
 * and the user has not opted out, MainActivity is opened to ask for it (at
 * most once per boot).
 */
public final class HomeCheck extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // After an update of the app, the keep-alive service is started again when it is needed
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            if (HomeUtils.isKeepAliveNeeded(context)) HomeUtils.startKeepAlive(context);
            return;
        }
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) return;
        // Foreground service to keep the process running in background
        if (HomeUtils.isKeepAliveNeeded(context)) HomeUtils.startKeepAlive(context);
        // The keep-alive start above runs first, so it happens even when this app is already the
        // default launcher.
        if (isHomeAppDefault(context)) return;
        if (!shouldAskAtBoot(context)) return;
        // This boot is marked as asked, so the question comes once per boot.
        context.getSharedPreferences("home_check", Context.MODE_PRIVATE).edit()
                .putLong("askedBoot", (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60000L).apply();
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver context has no task of its own.
        Intent askIntent = new Intent(context, MainActivity.class)
                .putExtra("homeCheck", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Starting an activity from a boot receiver can be refused; the failure is dropped so the
        // receiver still returns normally.
        try { context.startActivity(askIntent); }
        catch (RuntimeException ex) {}
    }


    // Logic
    public static boolean isHomeAppDefault(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        PackageManager packageManager = context.getPackageManager();
        // With MATCH_DEFAULT_ONLY and no default chosen, the system chooser in package "android"
        // is returned, so the check below fails.
        ResolveInfo defaultLauncher = packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return defaultLauncher != null && defaultLauncher.activityInfo != null
                && context.getPackageName().equals(defaultLauncher.activityInfo.packageName);
    }

    public static boolean shouldAskAtBoot(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("home_check", Context.MODE_PRIVATE);
        if (prefs.getBoolean("never", false)) return false;
        // The boot is identified by its wall-clock time in minutes
        long askedBoot = prefs.getLong("askedBoot", 0L);
        // The boot is keyed by its start time: wall clock minus time since boot, in whole minutes.
        // Wall clock 1,200,000 ms with 600,000 ms uptime gives a boot at 600,000 ms, so minute 10.
        // Changing the clock after boot shifts this value.
        if (askedBoot == (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60000L) return false;
        return true;
    }

    public static final int NONE = 0;
}
