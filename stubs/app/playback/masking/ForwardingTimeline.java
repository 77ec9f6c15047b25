// A small stand-in for the media library's forwarding timeline (ForwardingTimeline), which is not served here.
package app.playback.masking;

import app.media.Timeline;
import app.media.TransferListener;
import app.media.Window;

public class ForwardingTimeline extends Timeline {
    public final Timeline timeline;
    public final TransferListener transferListener;

    public ForwardingTimeline(Timeline timeline, TransferListener transferListener) {
        this.timeline = timeline;
        this.transferListener = transferListener;
    }

    @Override
    public boolean isEmpty() {
        return timeline.isEmpty();
    }

    @Override
    public Window getWindow(int windowIndex, Window window) {
        return timeline.getWindow(windowIndex, window);
    }
}
