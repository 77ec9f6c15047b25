// A small stand-in for the media library's player holder (periodicTick.AudioSession), which is not served here.
package periodicTick;

public class AudioSession {
    public PlaybackEngine player;
}
