// A small stand-in for the media library's assertions/log helper (q.a_2), which is not served here.
package q;

import android.util.Log;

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

    /** Logs at info level. */
    public static void q(String tag, String message) {
        Log.i(tag, message);
    }
}
