// A small stand-in for the media library's playback error (app.media.PlaybackException), which is not served here.
package app.media;

public class PlaybackException extends Exception {
}
