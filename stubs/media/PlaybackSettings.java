// A small stand-in for the media library's local configuration of a media item (PlaybackSettings), which is not served here.
package media;

import android.net.Uri;

import java.util.List;

public final class PlaybackSettings {
    public final Uri uri;
    public final String mimeType;
    public final DrmSettings drm;
    public final List streamKeys;
    public final String customCacheKey;
    public final List<SubtitleTrack> subtitles;
    public final Object tag;
    public final long imageDurationMs;

    public PlaybackSettings(Uri uri, String mimeType, DrmSettings drm, List streamKeys, String customCacheKey,
            List<SubtitleTrack> subtitles, Object tag, long imageDurationMs) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.drm = drm;
        this.streamKeys = streamKeys;
        this.customCacheKey = customCacheKey;
        this.subtitles = subtitles;
        this.tag = tag;
        this.imageDurationMs = imageDurationMs;
    }
}
