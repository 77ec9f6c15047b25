// A small stand-in for the media library's live configuration builder (LiveBuilder), which is not served here.
package media;

public final class LiveBuilder {
    public long targetOffsetMs = -9223372036854775807L;
}
