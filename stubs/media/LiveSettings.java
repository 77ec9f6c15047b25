// A small stand-in for the media library's live configuration (LiveSettings), which is not served here.
package media;

public final class LiveSettings {
    public final long targetOffsetMs;

    public LiveSettings(LiveBuilder builder) {
        this.targetOffsetMs = builder.targetOffsetMs;
    }
}
