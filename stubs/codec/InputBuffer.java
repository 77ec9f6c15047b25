// A small stand-in for the media library's decoder input buffer (InputBuffer), which is not served here.
package codec;

import java.nio.ByteBuffer;

public class InputBuffer {
    public final int bufferReplacementMode;
    public ByteBuffer data;
    public long timeUs;
    public int flags;

    public InputBuffer(int bufferReplacementMode) {
        this.bufferReplacementMode = bufferReplacementMode;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public void clear() {
        flags = 0;
        timeUs = 0;
        if (data != null) {
            data.clear();
        }
    }

    public final void ensureCapacity(int length) {
        if (data == null || data.capacity() < length) {
            data = ByteBuffer.allocate(length);
        }
    }
}
