// A small stand-in for the media library's subtitle configuration (SubtitleTrack), which is not served here.
package media;

import android.net.Uri;

public final class SubtitleTrack {
    public final Uri uri;
    public final String mimeType;
    public final int selectionFlags;

    public SubtitleTrack(SubtitleBuilder builder) {
        this.uri = builder.uri;
        this.mimeType = builder.mimeType;
        this.selectionFlags = builder.selectionFlags;
    }
}
