// A small stand-in for the media library's parsable byte array (q.o_2), which is not served here.
package q;

public class o_2 {
    public byte[] a = v_2.f;
    public int b;
    public int c;
}
