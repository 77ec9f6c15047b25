// A small stand-in for the media library's video track info of its track selector (H.o_2), which is not served here.
package H;

public class o_2 {
    public boolean l;
    public boolean o;
    public Parameters m = new Parameters();
    public int q_3;
    public Integer r = 0;

    /** Compares two tracks by quality; 0 when equal. */
    public static int c(o_2 a, o_2 b) {
        return Integer.compare(a.q_3, b.q_3);
    }

    /** The selector parameters the track was chosen under. */
    public static class Parameters {
        public boolean y;
    }
}
