// A small stand-in for the media library's decoder input buffer (t.f_2), which is not served here.
package t;

import java.nio.ByteBuffer;

public class f_2 {
    public int i;
    public ByteBuffer l;
    public long n_3;
    public final int paddingSize;

    public f_2(int paddingSize) {
        this.paddingSize = paddingSize;
    }

    /** Whether flag is set. */
    public final boolean c(int flag) {
        return (i & flag) == flag;
    }

    /** Clears the buffer. */
    public void e() {
        i = 0;
        if (l != null) {
            l.clear();
        }
    }

    /** Makes room for length more bytes. */
    public final void g(int length) {
        if (l == null) {
            l = ByteBuffer.allocate(length + paddingSize);
        } else if (l.remaining() < length) {
            ByteBuffer grown = ByteBuffer.allocate(l.position() + length + paddingSize);
            l.flip();
            grown.put(l);
            l = grown;
        }
    }
}
