// A small stand-in for the media library's frame source (app.frame.FrameSource), which is not served here.
package app.frame;

public class FrameSource {
}
