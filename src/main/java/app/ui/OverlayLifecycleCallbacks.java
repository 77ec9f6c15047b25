package app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps LinkService.inForeground true while any of the app's activities is started, so the live
 * corner popup stays away while the app itself is in front, and refreshes it on each change.
 */
public final class OverlayLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public int startedCount;

    @Override
    public final void onActivityStarted(Activity activity) {
        startedCount++;
        LinkService.inForeground = true;
        LiveCornerOverlay.refresh();
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        startedCount = Math.max(0, startedCount - 1);
        LinkService.inForeground = startedCount > 0;
        LiveCornerOverlay.refresh();
    }

    @Override public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public final void onActivityResumed(Activity activity) {}
    @Override public final void onActivityPaused(Activity activity) {}
    @Override public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public final void onActivityDestroyed(Activity activity) {}
}
