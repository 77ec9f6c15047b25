/*
 * Builds a bitmap for the cast view and hands it to the main thread. When path is set it reads
 * that file from the cast cache directory, and otherwise it downloads url. The bytes are decoded
 * with sampling to the given width and height. The result and any error text are then posted with
 * label and image, as a mode-0 TaskRunnable, to the activity's mainHandler.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorravio.home.CastViewActivity;

import java.io.File;
import java.io.IOException;

public final class ImageLoader implements Runnable {
    public final CastViewActivity activity;
    public final String path;
    public final String url;
    public final int width;
    public final int height;
    public final TextView label;
    public final ImageView image;

    public ImageLoader(CastViewActivity activity, String path, String url, int width, int height, TextView label, ImageView image) {
        this.activity = activity;
        this.path = path;
        this.url = url;
        this.width = width;
        this.height = height;
        this.label = label;
        this.image = image;
    }

    @Override
    public final void run() {
        String url = this.url;
        int width = this.width;
        int height = this.height;
        CastViewActivity activity = this.activity;
        String path = this.path;
        Object result;
        // This message is kept when reading, downloading or decoding throws an I/O or runtime
        // exception.
        Object error = "cannot open image";
        try {
            // a cached file when a path is given, otherwise the remote url
            Bitmap bitmap = CastViewActivity.decodeSampledBitmap(path != null
                    ? CastViewActivity.readFileBytes(new File(CastIntents.castCacheDir(activity), path))
                    : CastViewActivity.downloadBytes(url), width, height);
            result = bitmap;
            // A null bitmap means the bytes arrived but could not be decoded as an image.
            error = bitmap == null ? "not an image" : null;
        } catch (IOException | RuntimeException e) {
            result = null;
        }
        // One post happens on every path; on failure result is null, so the posted task always
        // gets one of the three outcomes.
        activity.mainHandler.post(new TaskRunnable(activity, result, label, image, error, 0));
    }
}
