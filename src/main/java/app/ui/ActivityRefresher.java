/*
 * Runnable that opens the playback menu on the activity it was built with, for code that needs
 * that menu shown later.
 */
package app.ui;

import android.app.Activity;

public final class ActivityRefresher implements Runnable {
    public final int mode;
    public final Activity activity;

    public ActivityRefresher(Activity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override

    public final void run() {
        // Every mode, 0 or any other, reaches the same call.
        switch (mode) {
            case 0:
                OmarchyUtils.showPlaybackMenu(this.activity);
                return;
            default:
                OmarchyUtils.showPlaybackMenu(this.activity);
                return;
        }
    }
}
