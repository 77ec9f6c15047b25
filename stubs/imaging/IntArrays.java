// A small stand-in for the media library's bitmap helper (imaging.IntArrays), which is not served here.
package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import base.MalformedDataException;

import java.io.IOException;

public class IntArrays {
    /** Decodes the first length bytes of data with BitmapFactory. */
    public static Bitmap decodeBitmap(int length, byte[] data) throws MalformedDataException, IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length);
        if (bitmap == null) {
            throw new MalformedDataException("could not decode image data");
        }
        return bitmap;
    }
}
