// A small stand-in for the media library's drm session event listener (offlineReason.LoaderListener), which is not served here.
package offlineReason;

public interface LoaderListener {
    void onEvent(int windowIndex, periodInfo.PeriodId periodId, int state);
}
