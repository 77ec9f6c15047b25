// A small stand-in for the media library's data source interface (DataSource), which is not served here:
// open(spec) a, read m, getUri e, close.
package app.source;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
    /** Opens the source at spec; returns the byte count to read, or -1 when unknown. */
    long a(s.k_2 spec) throws IOException;

    /** Reads up to length bytes; -1 at the end. */
    int m(byte[] buffer, int offset, int length) throws IOException;

    /** The opened uri. */
    Uri e();

    void close() throws IOException;
}
