// A small stand-in for the media library's timed entry (q0.c_2), which is not served here.
package q0;

public class c_2 {
    public long b;
}
