// A small stand-in for the media library's renderer format holder (FormatHolder), which is not served here.
package iptvGroup;

public class FormatHolder {
    public Object format;
    public Object holder;
    public Object ref;

    public final void clearFormat() {
        format = null;
    }
}
