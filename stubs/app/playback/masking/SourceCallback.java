// A small stand-in for the media library's media period callback (SourceCallback), which is not served here.
package app.playback.masking;

public interface SourceCallback {
}
