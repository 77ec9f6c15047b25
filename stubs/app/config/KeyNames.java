// A small stand-in for the media library's codec MIME alternatives (KeyNames), which is not served here.
package app.config;

import app.media.FormatInfo;

public final class KeyNames {
    /** The other MIME type a format's samples may be decoded as; null when there is none. */
    public static String alternativeOf(FormatInfo format) {
        return null;
    }
}
