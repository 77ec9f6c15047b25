// A small stand-in for the media library's util class (util.Util), which is not served here.
package util;

public final class Util {
    /** Index of the first element above value (at or above it when inclusive); array.length when none. */
    public static int binarySearchCeil(long[] array, long value, boolean inclusive) {
        for (int i = 0; i < array.length; i++) {
            if (inclusive ? array[i] >= value : array[i] > value) {
                return i;
            }
        }
        return array.length;
    }
}
