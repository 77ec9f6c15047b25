// A small stand-in for the media library's masking media source as its timeline update sees it (MaskingPlayer), which is not served here.
package app.playback.masking;

public class MaskingPlayer {
    public Object currentPeriod;
    public Object pendingSeek;
    public long durationUs;
    public boolean useDefaultPosition;
    public boolean isLive;
    public int pendingState;
    public boolean isPrepared;
    public Listener listener;

    public void resetPosition() {
        pendingState = 1;
    }

    /** Told the new duration once prepared. */
    public interface Listener {
        void notifyPosition(long durationUs, boolean isLoading, boolean useDefaultPosition);
    }
}
