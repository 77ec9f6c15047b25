// A small stand-in for the media library's assertions/log helper (q.a_2), which is not served here.
package q;

public final class a_2 {

    /** Checks an argument. */
    public static void d(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /** Checks a state. */
    public static void i(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
