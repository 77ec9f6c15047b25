// A small stand-in for the media library's decoder exception base (t.d_2), which is not served here.
package t;

public class d_2 extends Exception {
    public d_2(String message, Throwable cause) {
        super(message, cause);
    }
}
