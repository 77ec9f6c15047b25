// A small stand-in for the media library's log helper (PrefWriter), which is not served here.
package app.util;

import android.util.Log;

public final class PrefWriter {
    public static void write(String tag, String message) {
        Log.w(tag, message);
    }
}
