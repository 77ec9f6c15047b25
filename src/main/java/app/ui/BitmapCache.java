/*
 * Caches bitmaps by string key, evicting the least recently used once their summed byte counts
 * exceed max.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache(int max) { super(max); }
    @Override
    public int sizeOf(String k, Bitmap v) {
        return v.getByteCount();
    }
}
