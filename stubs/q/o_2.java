// A small stand-in for the media library's parsable byte array (q.o_2), which is not served here: a byte
// array with a read position (b) and a limit (c).
package q;

public class o_2 {
    public byte[] a = v_2.f;
    public int b;
    public int c;

    /** Reads from data, up to limit, from the start. */
    public void E(int limit, byte[] data) {
        a = data;
        c = limit;
        b = 0;
    }

    /** Makes room for limit bytes (zeroed when it grows) and reads them from the start. */
    public void D(int limit) {
        if (a.length < limit) {
            a = new byte[limit];
        }
        c = limit;
        b = 0;
    }

    /** Grows the array to at least capacity, keeping its bytes. */
    public void b(int capacity) {
        if (capacity > a.length) {
            a = java.util.Arrays.copyOf(a, capacity);
        }
    }

    public void F(int limit) {
        c = limit;
    }

    public void G(int position) {
        b = position;
    }

    public void H(int count) {
        b += count;
    }

    /** Bytes left to read. */
    public int a() {
        return c - b;
    }

    public int u() {
        return a[b++] & 0xFF;
    }

    public int A() {
        return (u() << 8) | u();
    }

    public int x() {
        return (u() << 16) | (u() << 8) | u();
    }

    public void e(byte[] buffer, int offset, int length) {
        System.arraycopy(a, b, buffer, offset, length);
        b += length;
    }
}
