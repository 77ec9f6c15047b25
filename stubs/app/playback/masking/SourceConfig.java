// A small stand-in for the media library's media source (SourceConfig), which is not served here.
package app.playback.masking;

import app.media.Timeline;
import app.media.TransferListener;

public interface SourceConfig {
    boolean allowsLazyPreparation();

    Timeline getTimeline();

    TransferListener getTransferListener();

    void prepareSource(TransferListener transferListener);
}
