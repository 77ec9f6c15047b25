// A small stand-in for the media library's int-array helper / metadata decoder (IntArrays), which is not served here.
package arrays;

public class IntArrays {

    public static int indexOf(int[] array, int target, int start, int end) {
        for (int i = start; i < end; i++) {
            if (array[i] == target) {
                return i;
            }
        }
        return -1;
    }

    public typeface.Metadata decode(buffers.DecoderInputBuffer buffer) {
        return null;
    }
}
