package app.ui;

import com.dorravio.home.CinemarchyActivity;

import java.util.List;

/**
 * Posted to the UI thread when a feed load ends: stores the videos, the error text (empty when
 * the load worked) and the feed's time, and redraws the feed source if it is showing.
 */
public final class ListUpdater implements Runnable {

    public final CinemarchyActivity activity;
    public final List items;
    public final String message;
    public final long updatedAt;

    public ListUpdater(CinemarchyActivity activity, List items, String message, long updatedAt) {
        this.activity = activity;
        this.items = items;
        this.message = message;
        this.updatedAt = updatedAt;
    }

    @Override
    public void run() {
        activity.feedEntries = items;
        activity.feedSource = message;
        activity.feedUpdatedAt = updatedAt;
        activity.feedLoading = false;
        // Only the feed source shows these fields.
        if (activity.sourceIndex == 0) {
            activity.selectSource(0, false);
        }
    }
}
