/*
 * Static helpers that let ShiftActivity turn the screen on or show above the lock screen. Both
 * Activity methods exist only from API 27.
 */
package app.ui;

import com.dorravio.home.ShiftActivity;

/**
 * Lock-screen helpers for {@link ShiftActivity}.
 */
public abstract class WindowFlags {
    public static void turnScreenOn(ShiftActivity activity) {
        activity.setTurnScreenOn(true);
    }

    public static void showWhenLocked(ShiftActivity activity) {
        activity.setShowWhenLocked(true);
    }
}
