// A small stand-in for the media library's audio attributes (PlaybackAttributes), which is not served here.
package media;

public class PlaybackAttributes {
    public int contentType;
}
