// A small stand-in for the media library's decoder input buffer (DecoderInputBuffer), which is not served here.
package buffers;

import codec.InputBuffer;

public class DecoderInputBuffer extends InputBuffer {
    public long subsampleOffsetUs;

    public DecoderInputBuffer(int bufferReplacementMode) {
        super(bufferReplacementMode);
    }

    public final void ensureSpaceForWrite(int length) {
        if (data == null || data.remaining() < length) {
            java.nio.ByteBuffer grown = java.nio.ByteBuffer.allocate((data == null ? 0 : data.position()) + length);
            if (data != null) {
                data.flip();
                grown.put(data);
            }
            data = grown;
        }
    }

    public final void flip() {
        if (data != null) {
            data.flip();
        }
    }
}
