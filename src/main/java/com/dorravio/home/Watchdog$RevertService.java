package com.dorravio.home;

import app.ui.TvHelpers;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Marks the home check as "never", then tries to take over as home; falls back
 * to opening the home settings if that fails.
 */
public final class Watchdog$RevertService extends IntentService {

    public Watchdog$RevertService() { super("dorravio-watchdog"); }

    @Override public final void onHandleIntent(Intent intent) {
        int  onde  = HomeCheck.NONE;
        SharedPreferences p =
                getSharedPreferences("home_check", MODE_PRIVATE);
        // The flag is written before the takeover attempt, so it is kept even when that attempt
        // throws.
        p.edit().putBoolean("never", true).apply();
        // Any failure, including errors, falls back to the home settings screen.
        try { TvHelpers.takeOverHome(this); }
        catch (Throwable anyFailure) { TvHelpers.openHomeSettings(this); }
    }
}
