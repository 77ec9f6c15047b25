// A small stand-in for the media library's sample allocator (FrameSource), which is not served here.
package app.media.source;

public interface FrameSource {
}
