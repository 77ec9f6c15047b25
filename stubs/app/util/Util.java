// A small stand-in for the media library's util class (Util), which is not served here.
package app.util;

public final class Util {
    public static void checkIndex(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
    }

    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }
}
