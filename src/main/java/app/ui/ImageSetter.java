/*
 * A Runnable that puts one bitmap into one ImageView, for posting to the thread that owns the
 * view. Both mode branches call setImageBitmap with the same bitmap.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dorravio.home.AgentQuestionActivity;

public final class ImageSetter implements Runnable {
    public final int mode;
    public final ImageView view;
    public final Bitmap bitmap;

    public ImageSetter(ImageView imageView, Bitmap bitmap, int n) {
        this.mode = n;
        this.view = imageView;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        Bitmap bitmap = this.bitmap;
        ImageView imageView = this.view;
        switch (this.mode) {
            default: {
                imageView.setImageBitmap(bitmap);
                return;
            }
            case 0: {
                int unset = AgentQuestionActivity.unset;
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
