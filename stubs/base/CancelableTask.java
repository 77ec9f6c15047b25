// A small stand-in for the media library's track group entry (base.CancelableTask), which is not served here.
package base;

public class CancelableTask {
    public Object value;
}
