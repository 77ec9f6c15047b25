// A small stand-in for the media library's pending seek position (SeekPosition), which is not served here.
package app.playback.period;

public class SeekPosition {
    public final long positionUs;

    public SeekPosition(long positionUs) {
        this.positionUs = positionUs;
    }
}
