// A small stand-in for the media library's clipping builder (ClipBuilder), which is not served here.
package media;

public final class ClipBuilder {
    public long startPositionMs;
    public long endPositionMs = Long.MIN_VALUE;
}
