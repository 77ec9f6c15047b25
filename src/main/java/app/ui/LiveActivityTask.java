/*
 * A Runnable for LiveActivity that works in two hops: id 0 posts a new id 1 task to the activity's
 * handler, and id 1 (or any other id) refreshes the live view.
 */
package app.ui;

import com.dorravio.home.LiveActivity;

public final class LiveActivityTask implements Runnable {
    public final int id;
    public final LiveActivity activity;

    public LiveActivityTask(LiveActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (id) {
            case 0:
                final LiveActivity activity = this.activity;
                // Posting defers the refresh until after the messages already queued on the
                // handler.
                activity.handler.post(new LiveActivityTask(activity, 1));
                break;
            default:
                final LiveActivity other = this.activity;
                // The refresh is skipped during replay or whenever mode is non-empty; mode must
                // not be null here.
                if (!other.replay && other.mode.isEmpty()) {
                    other.refreshLive();
                }
                break;
        }
    }
}
