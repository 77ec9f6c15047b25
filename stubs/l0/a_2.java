// A small stand-in for the media library's PGS decode state (l0.a_2), which is not served here.
package l0;

public class a_2 {
    public final q.o_2 a = new q.o_2();
    public final int[] b = new int[256];
    public boolean c;
    public int d;
    public int e;
    public int f;
    public int g;
    public int h;
    public int i;
}
