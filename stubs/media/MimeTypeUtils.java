// A small stand-in for the media library's MIME type helper (MimeTypeUtils), which is not served here.
package media;

import java.util.Locale;

public final class MimeTypeUtils {
    public static String normalize(String mimeType) {
        return mimeType == null ? null : mimeType.trim().toLowerCase(Locale.ROOT);
    }
}
