// A small stand-in for the media library's timeline window (Window), which is not served here.
package app.media;

public class Window {
    public static final Object PLACEHOLDER_UID = new Object();
    public Object uid = PLACEHOLDER_UID;
    public long defaultPositionUs;
}
