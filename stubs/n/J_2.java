// A small stand-in for the media library's MIME type helpers (n.J_2), which is not served here.
package n;

public final class J_2 {
    /** Track type of a MIME type: 1 audio, 2 video, 3 text, -1 unknown. */
    public static int g(String mimeType) {
        if (mimeType == null) return -1;
        if (mimeType.startsWith("audio/")) return 1;
        if (mimeType.startsWith("video/")) return 2;
        if (mimeType.startsWith("text/") || mimeType.startsWith("application/x-subrip")) return 3;
        return -1;
    }
}
