// A small stand-in for the media library's reference-counted release (J.g_2), which is not served here.
package J;

public class g_2 {
    public int k;
    public Done c;

    /** Called when the count reaches zero. */
    public interface Done {
        void a();
    }
}
