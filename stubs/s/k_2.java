// A small stand-in for the media library's data spec (s.k_2), which is not served here.
package s;

import android.net.Uri;

public final class k_2 {
    /** The uri. */
    public final Uri a;
    /** Byte position to start at. */
    public final long f;
    /** Byte count to read, -1 for all. */
    public final long g;

    public k_2(Uri uri, long position, long length) {
        this.a = uri;
        this.f = position;
        this.g = length;
    }
}
