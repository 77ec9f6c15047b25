/*
 * Runnable that reselects source 6 on a CinemarchyActivity in mode 0, but only while that source
 * is already current; any other mode calls refreshFeed(false).
 */
package app.ui;

import com.dorravio.home.CinemarchyActivity;

public final class CinemarchyTask implements Runnable {

    public final int mode;
    public final CinemarchyActivity activity;

    public CinemarchyTask(CinemarchyActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        CinemarchyActivity activityInstance = activity;
        switch (mode) {
            case 0:
                // If another source is current by the time this runs, mode 0 does nothing.
                if (activityInstance.sourceIndex == 6) {
                    activityInstance.selectSource(6, false);
                }
                break;
            default:
                String[] sections = CinemarchyActivity.sourceLabels;
                activityInstance.refreshFeed(false);
                break;
        }
    }
}
