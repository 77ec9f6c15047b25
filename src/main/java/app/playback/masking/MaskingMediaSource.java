/*
 * Stands in front of a child media source with a masking timeline, which is a placeholder until
 * the child reports its real timeline through setTimeline. A period requested before then is kept
 * as pendingPeriod and gets its real id and clamped position once the timeline arrives. The child
 * is prepared either eagerly in maybePrepareSource or on the first createPeriod when preparation
 * is lazy. createPeriod and getAdjustedMediaPeriodId map period uids in opposite directions
 * between the placeholder id and the resolved period uid. resetSourceInternal clears the ready and
 * requested flags so the next preparation starts over.
 */
package app.playback.masking;

import android.util.Pair;

import app.media.Period;
import app.media.Timeline;
import app.media.TransferListener;
import app.media.Window;
import app.media.source.FrameSource;
import com.google.common.base.Preconditions;

public final class MaskingMediaSource extends BaseSource {

    public MaskingMediaPeriod pendingPeriod;
    public boolean prepareRequested;
    public boolean timelineReady;
    public final Period period;
    public final boolean useLazyPreparation;
    public MaskingTimeline maskingTimeline;
    public boolean timelineProvided;
    public final Window window;

    public MaskingMediaSource(SourceConfig sourceConfig, boolean z) {
        super(sourceConfig);
        // Lazy preparation needs both the caller's flag and the config's permission. When lazy,
        // maybePrepareSource does nothing and the child is prepared by the first createPeriod.
        this.useLazyPreparation = z && sourceConfig.allowsLazyPreparation();
        this.window = new Window();
        this.period = new Period();
        Timeline timeline = sourceConfig.getTimeline();
        // A timeline known up front is wrapped with null uids, so no uid substitution happens.
        // Otherwise a placeholder timeline with the placeholder window and period uids is used
        // until setTimeline replaces it.
        if (timeline != null) {
            this.maskingTimeline = new MaskingTimeline(timeline, null, null);
            this.timelineProvided = true;
        } else {
            this.maskingTimeline = new MaskingTimeline(new PlaceholderTimeline(sourceConfig.getTransferListener()), Window.PLACEHOLDER_UID, MaskingTimeline.PLACEHOLDER_ID);
        }
    }

    @Override // app.playback.masking.BaseSource
    public final void maybePrepareSource() {
        if (this.useLazyPreparation) {
            return;
        }
        this.prepareRequested = true;
        prepareChildSource();
    }

    @Override // app.playback.masking.BaseSource
    public final MaskingMediaPeriod createPeriod(FieldComparator fieldComparator, FrameSource frameSource, long j) {
        MaskingMediaPeriod maskingMediaPeriod = new MaskingMediaPeriod(fieldComparator, frameSource, j);
        // The new period must not already be attached to a source.
        Preconditions.checkState(maskingMediaPeriod.mediaSource == null);
        maskingMediaPeriod.mediaSource = this.mediaSource;
        // Once the timeline is ready, an id that still carries the placeholder uid is rewritten to
        // the resolved period uid. Before that, the period waits as pendingPeriod and triggers
        // child preparation if nothing has requested it yet.
        if (this.timelineReady) {
            Object obj = this.maskingTimeline.periodUid;
            Object obj2 = fieldComparator.uid;
            if (obj != null && obj2.equals(MaskingTimeline.PLACEHOLDER_ID)) {
                obj2 = this.maskingTimeline.periodUid;
            }
            maskingMediaPeriod.setPeriodId(fieldComparator.withUid(obj2));
        } else {
            this.pendingPeriod = maskingMediaPeriod;
            if (!this.prepareRequested) {
                this.prepareRequested = true;
                prepareChildSource();
            }
        }
        return maskingMediaPeriod;
    }

    /**
     * Requires pendingPeriod to be non-null. Returns false when the pending period's uid is not in
     * the masking timeline; otherwise stores the position clamped into the period. Example:
     * duration 10000000 with j 12000000 gives 9999999, and duration 0 gives max(0, -1) = 0. The
     * sentinel duration -9223372036854775807L skips the clamp.
     */
    public final boolean updatePendingPeriodPosition(long j) {
        MaskingMediaPeriod maskingMediaPeriod = this.pendingPeriod;
        int indexOfPeriod = this.maskingTimeline.getIndexOfPeriod(maskingMediaPeriod.id.uid);
        if (indexOfPeriod == -1) {
            return false;
        }
        this.maskingTimeline.getPeriod(indexOfPeriod, this.period, false);
        long j2 = this.period.durationUs;
        // clamp the position into a known period duration
        if (j2 != -9223372036854775807L && j >= j2) {
            j = Math.max(0L, j2 - 1);
        }
        maskingMediaPeriod.requestedPositionUs = j;
        return true;
    }

    @Override // app.playback.masking.BaseSource
    public final void releaseSourceInternal() {
    }

    @Override // app.playback.masking.BaseSource
    public final void releasePeriod(ActionHost actionHost) {
        ((MaskingMediaPeriod) actionHost).release();
        if (actionHost == this.pendingPeriod) {
            this.pendingPeriod = null;
        }
    }

    @Override // app.playback.masking.BaseSource
    public final void resetSourceInternal() {
        // Clearing both flags first makes the next createPeriod or maybePrepareSource prepare the
        // child again and setTimeline treat its timeline as the first one.
        this.timelineReady = false;
        this.prepareRequested = false;
        super.resetSourceInternal();
    }

    @Override // app.playback.masking.BaseSource
    public final void prepareSourceInternal(TransferListener transferListener) {
        // A timeline supplied earlier is rewrapped in a ForwardingTimeline with the new listener,
        // keeping its window and period uids. Otherwise a fresh placeholder timeline is used. The
        // child is prepared only after the masking timeline is in place.
        if (this.timelineProvided) {
            MaskingTimeline maskingTimeline = this.maskingTimeline;
            this.maskingTimeline = new MaskingTimeline(new ForwardingTimeline(this.maskingTimeline.timeline, transferListener), maskingTimeline.windowUid, maskingTimeline.periodUid);
        } else {
            this.maskingTimeline = new MaskingTimeline(new PlaceholderTimeline(transferListener), Window.PLACEHOLDER_UID, MaskingTimeline.PLACEHOLDER_ID);
        }
        this.mediaSource.prepareSource(transferListener);
    }

    @Override // app.playback.masking.BaseSource
    public final FieldComparator getAdjustedMediaPeriodId(FieldComparator fieldComparator) {
        Object obj = fieldComparator.uid;
        Object obj2 = this.maskingTimeline.periodUid;
        if (obj2 != null && obj2.equals(obj)) {
            obj = MaskingTimeline.PLACEHOLDER_ID;
        }
        return fieldComparator.withUid(obj);
    }

    @Override // app.playback.masking.BaseSource
    public final void setTimeline(Timeline timeline) {
        FieldComparator fieldComparator;
        // Three cases. Once ready, the new timeline keeps the current uids and only the pending
        // position is re-clamped. An empty first timeline keeps the uids if a timeline was
        // provided and otherwise keeps placeholders. A non-empty first timeline resolves the
        // pending period's position.
        if (this.timelineReady) {
            this.maskingTimeline = new MaskingTimeline(timeline, this.maskingTimeline.windowUid, this.maskingTimeline.periodUid);
            MaskingMediaPeriod maskingMediaPeriod = this.pendingPeriod;
            if (maskingMediaPeriod != null) {
                updatePendingPeriodPosition(maskingMediaPeriod.requestedPositionUs);
            }
            fieldComparator = null;
        } else if (timeline.isEmpty()) {
            this.maskingTimeline = this.timelineProvided ? new MaskingTimeline(timeline, this.maskingTimeline.windowUid, this.maskingTimeline.periodUid) : new MaskingTimeline(timeline, Window.PLACEHOLDER_UID, MaskingTimeline.PLACEHOLDER_ID);
            fieldComparator = null;
        } else {
            Window window = this.window;
            timeline.getWindow(0, window);
            // The first window's default position is the target unless the pending period asked
            // for a different one.
            long j = this.window.defaultPositionUs;
            Object obj = this.window.uid;
            MaskingMediaPeriod maskingMediaPeriod2 = this.pendingPeriod;
            long j2;
            if (maskingMediaPeriod2 != null) {
                Object obj2 = maskingMediaPeriod2.id.uid;
                this.maskingTimeline.getPeriodByUid(obj2, this.period);
                // The pending period's requested window position comes from the old masking
                // timeline. If it equals that timeline's default position, it follows the new
                // timeline's default instead; for example an old default of 0 with offset 0
                // becomes j.
                j2 = this.period.positionInWindowUs + maskingMediaPeriod2.offsetUs;
                Timeline timeline2 = this.maskingTimeline;
                Window window2 = this.window;
                timeline2.getWindowWithDefaultPositionUs(0, window2, 0L);
                // a pending period starting at the old default position follows the new default position
                if (j2 == this.window.defaultPositionUs) {
                    j2 = j;
                }
            } else {
                j2 = j;
            }
            // Turns the window position into a period uid and a position inside that period.
            // Without a provided timeline, these uids become the masking timeline's window and
            // period uids.
            Pair<Object, Long> periodPosition = timeline.getPeriodPosition(this.window, this.period, 0, j2);
            Object obj3 = periodPosition.first;
            long longValue = periodPosition.second.longValue();
            this.maskingTimeline = this.timelineProvided ? new MaskingTimeline(timeline, this.maskingTimeline.windowUid, this.maskingTimeline.periodUid) : new MaskingTimeline(timeline, obj, obj3);
            // The pending period is re-identified only if its uid can be found in the new masking
            // timeline. The placeholder uid is swapped for the resolved period uid, as in
            // createPeriod.
            if (maskingMediaPeriod2 == null || !updatePendingPeriodPosition(longValue)) {
                fieldComparator = null;
            } else {
                FieldComparator fieldComparator2 = maskingMediaPeriod2.id;
                Object obj4 = fieldComparator2.uid;
                Object obj5 = this.maskingTimeline.periodUid;
                fieldComparator = fieldComparator2.withUid(obj5 != null && obj4.equals(MaskingTimeline.PLACEHOLDER_ID) ? this.maskingTimeline.periodUid : obj4);
            }
        }
        // Every branch ends here. The new timeline is published before the pending period's id
        // changes.
        this.timelineProvided = true;
        this.timelineReady = true;
        refreshSourceInfo(this.maskingTimeline);
        if (fieldComparator != null) {
            MaskingMediaPeriod maskingMediaPeriod3 = this.pendingPeriod;
            maskingMediaPeriod3.setPeriodId(fieldComparator);
        }
    }
}
