// A small stand-in for the media library's audio focus listener owner (periodicTick.AudioFocusHolder), which is not served here.
package periodicTick;

public class AudioFocusHolder {
    public FocusState state = new FocusState();
}
