// A small stand-in for the media library's wrapping media source base (BaseSource), which is not served here.
package app.playback.masking;

import app.media.Timeline;
import app.media.TransferListener;
import app.media.source.FrameSource;

public abstract class BaseSource {
    public final SourceConfig mediaSource;
    public Timeline timeline;

    public BaseSource(SourceConfig mediaSource) {
        this.mediaSource = mediaSource;
    }

    public abstract void maybePrepareSource();

    public abstract ActionHost createPeriod(FieldComparator id, FrameSource allocator, long startPositionUs);

    public abstract void releaseSourceInternal();

    public abstract void releasePeriod(ActionHost mediaPeriod);

    public abstract void prepareSourceInternal(TransferListener transferListener);

    public abstract FieldComparator getAdjustedMediaPeriodId(FieldComparator id);

    public abstract void setTimeline(Timeline timeline);

    public void resetSourceInternal() {
        timeline = null;
    }

    public final void prepareChildSource() {
        mediaSource.prepareSource(mediaSource.getTransferListener());
    }

    /**
     * Only stores the timeline here; the library's base source also passes it on to each
     * registered caller.
     */
    public final void refreshSourceInfo(Timeline timeline) {
        this.timeline = timeline;
    }
}
