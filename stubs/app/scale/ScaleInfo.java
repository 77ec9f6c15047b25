// A small stand-in for the media library's seek-map sample info (ScaleInfo), which is not served here.
package app.scale;

public class ScaleInfo {
    public long sampleRate;
    public long sampleCount;
}
