// A small stand-in for the media library's drm event-dispatcher entry (offlineReason.LoaderCallbacks), which is not served here.
package offlineReason;

public class LoaderCallbacks {
    public int index;
    public periodInfo.PeriodId key;
}
