// A small stand-in for the media library's decoder output buffer (OutputBuffer), which is not served here.
package codec;

public abstract class OutputBuffer {
    public long timeUs;
    public boolean skipped;
    public int flags;

    public final void addFlag(int flag) {
        flags |= flag;
    }

    public void clear() {
        flags = 0;
        timeUs = 0;
        skipped = false;
    }

    public abstract void release();
}
