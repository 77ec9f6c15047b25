// A small stand-in for the media library's pending release entry (x.f_2), which is not served here.
package x;

public class f_2 {
    public boolean j;
    public i_2 i;
    public Object h;
    public c_2 k;
}
