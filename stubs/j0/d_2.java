// A small stand-in for the media library's ranked entry (j0.d_2), which is not served here.
package j0;

public class d_2 {
    public int b;
}
