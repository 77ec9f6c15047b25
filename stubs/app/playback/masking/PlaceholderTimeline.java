// A small stand-in for the media library's placeholder timeline (PlaceholderTimeline), which is not served here.
package app.playback.masking;

import app.media.Timeline;
import app.media.TransferListener;

public class PlaceholderTimeline extends Timeline {
    public final TransferListener transferListener;

    public PlaceholderTimeline(TransferListener transferListener) {
        this.transferListener = transferListener;
    }
}
