// A small stand-in for the media library's base data source (s.c_2), which is not served here.
package s;

import app.source.DataSource;

public abstract class c_2 implements DataSource {
    public final boolean isNetwork;
    public k_2 openSpec;
    public long bytesTransferred;

    public c_2(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }

    /** Transfer initializing. */
    public final void q() {
        bytesTransferred = 0;
    }

    /** Transfer started. */
    public final void r(k_2 spec) {
        openSpec = spec;
    }

    /** Bytes transferred. */
    public final void o(int count) {
        bytesTransferred += count;
    }

    /** Transfer ended. */
    public final void p() {
        openSpec = null;
    }
}
