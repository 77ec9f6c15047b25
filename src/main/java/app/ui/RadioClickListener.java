/*
 * Routes clicks on RadioActivity controls: mode 0 treats the index as a tab, and any other mode
 * passes the index to performTransport as a transport action.
 */
package app.ui;

import android.view.View;

import com.dorravio.home.RadioActivity;

public final class RadioClickListener implements View.OnClickListener {
    public final int mode;
    public final RadioActivity activity;
    public final int index;

    public RadioClickListener(RadioActivity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0 -> {
                int i = RadioActivity.NONE;
                // index 3 opens the overlay instead of switching tabs
                if (index == 3) {
                    activity.setOverlay(true);
                } else {
                    // The pane is stored first, so it is already set when styleTabs and
                    // rebuildList run.
                    activity.pane = index;
                    activity.styleTabs();
                    activity.rebuildList(true);
                }
            }
            default -> {
                int i = RadioActivity.NONE;
                activity.performTransport(index);
            }
        }
    }
}
