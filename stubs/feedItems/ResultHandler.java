// A small stand-in for the media library's analytics collector as its drm listener (feedItems.ResultHandler), which is not served here.
package feedItems;

import periodInfo.PeriodId;

public class ResultHandler extends app.playback.events.ResultHandler {
    public void onResult(int windowIndex, PeriodId periodId, int state) {
    }
}
