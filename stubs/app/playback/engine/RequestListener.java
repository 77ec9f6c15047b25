// A small stand-in for the media library's decoder-reuse evaluation (RequestListener), which is not served here.
package app.playback.engine;

public interface RequestListener {
}
