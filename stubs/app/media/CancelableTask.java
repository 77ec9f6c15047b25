// A small stand-in for the media library's track group (app.media.CancelableTask), which is not served here.
package app.media;

public class CancelableTask {
    public int length;
    public Object value;
}
