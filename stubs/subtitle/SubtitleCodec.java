// A small stand-in for the media library's subtitle decoder interface (SubtitleCodec), which is not served here.
package subtitle;

public interface SubtitleCodec {
    void queueInputBuffer(SubtitleInput inputBuffer);

    void onSeek(long positionUs);
}
