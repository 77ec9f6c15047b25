// A small stand-in for the media library's media-load data (E.y_2), which is not served here.
package E;

public class y_2 {
    public final int a;
    public final int b;
    public final Object c;
    public final int d;
    public final Object e;
    public final long f;
    public final long g;

    public y_2(int dataType, int trackType, Object format, int selectionReason, Object selectionData, long startMs, long endMs) {
        this.a = dataType;
        this.b = trackType;
        this.c = format;
        this.d = selectionReason;
        this.e = selectionData;
        this.f = startMs;
        this.g = endMs;
    }
}
