// A small stand-in for the media library's time-to-sample mapping (Scaler), which is not served here.
package app.scale;

public interface Scaler {
    long scaleAndClamp(long time);
}
