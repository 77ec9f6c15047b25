/*
 * Downloads a bitmap for a URL at a requested size and hands it to an ImageView by posting an
 * ImageSetter to that view. Mode 0 passes the size through unchanged and caches nothing. Any other
 * mode raises the width and height to at least 1 and stores the bitmap in the shared WidgetGrid
 * cache under its URL before posting. A failed download (null) leaves the view untouched.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class ImageLoadTask implements Runnable {
    public final int mode;
    public final String url;
    public final int width;
    public final int height;
    public final ImageView imageView;

    public ImageLoadTask(String url, int width, int height, ImageView imageView, int mode) {
        this.mode = mode;
        this.url = url;
        this.width = width;
        this.height = height;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        ImageView target = this.imageView;
        String url = this.url;
        int height = this.height;
        int width = this.width;
        switch (this.mode) {
            case 0:
                Bitmap backgroundBitmap = WidgetGrid.downloadBitmap(width, height, url);
                if (backgroundBitmap != null) {
                    target.post(new ImageSetter(target, backgroundBitmap, 0));
                    return;
                }
                return;
            default:
                Bitmap bitmap = WidgetGrid.downloadBitmap(Math.max(1, width), Math.max(1, height), url);
                if (bitmap != null) {
                    WidgetGrid.imageCache.put(url, bitmap);
                    target.post(new ImageSetter(target, bitmap, 1));
                    return;
                }
                return;
        }
    }
}
