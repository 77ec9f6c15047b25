// A small stand-in for the media library's masking timeline (MaskingTimeline), which is not served here.
package app.playback.masking;

import app.media.Period;
import app.media.Timeline;
import app.media.Window;

public class MaskingTimeline extends Timeline {
    public static final Object PLACEHOLDER_ID = new Object();
    public final Timeline timeline;
    public final Object windowUid;
    public final Object periodUid;

    public MaskingTimeline(Timeline timeline, Object windowUid, Object periodUid) {
        this.timeline = timeline;
        this.windowUid = windowUid;
        this.periodUid = periodUid;
    }

    @Override
    public boolean isEmpty() {
        return timeline.isEmpty();
    }

    @Override
    public Window getWindow(int windowIndex, Window window) {
        return timeline.getWindow(windowIndex, window);
    }

    public int getIndexOfPeriod(Object uid) {
        return !isEmpty() && (uid.equals(periodUid) || uid.equals(PLACEHOLDER_ID)) ? 0 : -1;
    }

    /**
     * Ignores periodIndex and setIds and hands the period back unfilled, unlike a library
     * timeline, which fills in its fields.
     */
    public Period getPeriod(int periodIndex, Period period, boolean setIds) {
        return period;
    }

    public Period getPeriodByUid(Object uid, Period period) {
        return getPeriod(getIndexOfPeriod(uid), period, true);
    }
}
