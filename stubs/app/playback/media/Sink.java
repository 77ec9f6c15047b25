// A small stand-in for the media library's player as its analytics collector sees it (Sink), which is not served here.
package app.playback.media;

public interface Sink {
}
