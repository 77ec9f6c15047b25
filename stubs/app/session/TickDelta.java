// A small stand-in for the media library's dropped-frame counts (TickDelta), which is not served here.
package app.session;

public class TickDelta {
    public int deltaX;
    public int deltaY;
}
