// A small stand-in for the media library's media-load data (MediaChunkInfo), which is not served here.
package app.playback.masking;

public class MediaChunkInfo {
    public int dataType;
}
