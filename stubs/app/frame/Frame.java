// A small stand-in for the media library's frame (app.frame.Frame), which is not served here.
package app.frame;

public class Frame {
}
