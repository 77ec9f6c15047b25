// A small stand-in for the media library's period of a timeline (PlaybackPeriod), which is not served here.
package app.playback.period;

public class PlaybackPeriod {
    public long durationUs = -9223372036854775807L;
    public boolean loading;

    public long getDurationUs() {
        return durationUs;
    }

    public boolean isLoading() {
        return loading;
    }
}
