// A small stand-in for the media library's deferred release action (OptionsPopup), which is not served here.
package app.playback.masking;

public class OptionsPopup {
    public Runnable action;
}
