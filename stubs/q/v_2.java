// A small stand-in for the media library's util class (q.v_2), which is not served here.
package q;

import android.os.Build;

public final class v_2 {
    /** SDK level. */
    public static final int a = Build.VERSION.SDK_INT;

    /** The shared empty byte array. */
    public static final byte[] f = new byte[0];

    /** Error code from a codec diagnostic text. */
    public static int v(String diagnostic) {
        if (diagnostic == null) {
            return 0;
        }
        String[] parts = diagnostic.split("_", -1);
        try {
            return Integer.parseInt(parts[parts.length - 1]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Name of a track type, for logs. */
    public static String C(int trackType) {
        switch (trackType) {
            case 1: return "audio";
            case 2: return "video";
            case 3: return "text";
            default: return "?";
        }
    }

    /** Whether two objects are equal, or both null. */
    public static boolean a(Object first, Object second) {
        return java.util.Objects.equals(first, second);
    }

    /** Clamps value to [min, max]. */
    public static int j(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
