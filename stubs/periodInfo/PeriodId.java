// A small stand-in for the media library's media-period id (periodInfo.PeriodId), which is not served here.
package periodInfo;

public class PeriodId {
}
