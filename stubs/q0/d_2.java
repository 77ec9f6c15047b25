// A small stand-in for the media library's prioritized entry (q0.d_2), which is not served here.
package q0;

public class d_2 {
    public j0.d_2 a;
}
