// A small stand-in for the media library's audio focus manager (periodicTick.FocusState), which is not served here.
package periodicTick;

public class FocusState {
    public AudioSession session;
    public media.PlaybackAttributes request;
    public int focusState;

    public void setFocusState(int state) {
        focusState = state;
    }

    public void abandon() {
        focusState = 0;
    }
}
