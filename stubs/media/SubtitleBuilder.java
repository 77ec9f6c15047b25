// A small stand-in for the media library's subtitle configuration builder (SubtitleBuilder), which is not served here.
package media;

import android.net.Uri;

public final class SubtitleBuilder {
    public Uri uri;
    public String mimeType;
    public int selectionFlags;
}
