// A small stand-in for the media library's listener-and-window pair of its event dispatcher (MediaEventForwarder), which is not served here.
package app.ui;

public class MediaEventForwarder {
    public int index;
    public int eventId;
    public Object eventInfo;
    public Object info;
}
