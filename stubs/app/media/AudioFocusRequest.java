// A small stand-in for the media library's audio attributes event (app.media.AudioFocusRequest), which is not served here.
package app.media;

public class AudioFocusRequest {
}
