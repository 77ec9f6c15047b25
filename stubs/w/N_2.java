// A small stand-in for the media library's audio sink internals (w.N_2), which is not served here.
package w;

public class N_2 {
    public Object i;
    public boolean X0;
}
