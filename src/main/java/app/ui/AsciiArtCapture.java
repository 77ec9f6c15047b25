/*
 * Converts a finished PixelCopy into a character grid for OverlayView. Pixels become luminance
 * values, and a 32-bin histogram sets black and white points that skip the extreme 2% at each end.
 * Those points are smoothed across frames in the view's shared levels array, and each pixel is
 * then mapped onto a 12-character ramp. The grid, or null if the copy failed, is posted to the
 * view's main handler in a TaskDispatcher2 together with the result code.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import java.lang.reflect.Array;

public final class AsciiArtCapture implements PixelCopy.OnPixelCopyFinishedListener {
    public final DelayedTask target;
    public final Bitmap bitmap;

    public AsciiArtCapture(DelayedTask delayedTask, Bitmap bitmap) {
        this.target = delayedTask;
        this.bitmap = bitmap;
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        char[][] frame;
        DelayedTask delayedTask = this.target;
        // 0 is PixelCopy's success code; any other result skips conversion and posts a null frame.
        if (result == 0) {
            float[] levels = ((OverlayView) delayedTask.target).offset;
            int width = this.bitmap.getWidth();
            int height = this.bitmap.getHeight();
            int count = width * height;
            int[] pixels = new int[count];
            int[] histogram = new int[32];
            float[] luminance = new float[count];
            this.bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int index = 0; index < count; index++) {
                int pixel = pixels[index];
                // Weights red 0.3, green 0.59 and blue 0.11, then divides by 255 so value runs
                // 0..1. A white pixel lands on bin 32, which the min clamps to 31.
                float value = (((pixel & 255) * 0.11f) + ((((pixel >> 8) & 255) * 0.59f) + (((pixel >> 16) & 255) * 0.3f))) / 255.0f;
                luminance[index] = value;
                histogram[Math.min(31, (int) (value * 32))]++;
            }
            // Clip the darkest and brightest 2% of pixels
            float clipCount = count * 0.02f;
            int sum = 0;
            float low = 0.0f;
            for (int bin = 0; bin < 32; bin++) {
                sum += histogram[bin];
                if (sum > clipCount) {
                    low = (float) bin / 32;
                    break;
                }
            }
            int sumHigh = 0;
            float high = 1.0f;
            for (int bin = 31; bin >= 0; bin--) {
                sumHigh += histogram[bin];
                if (sumHigh > clipCount) {
                    high = (float) (bin + 1) / 32;
                    break;
                }
            }
            if (levels != null) {
                if (Float.isNaN(levels[0])) {
                    levels[0] = low;
                    levels[1] = high;
                } else {
                    // Each later frame moves the stored levels 30% of the way toward the new ones,
                    // so the contrast shifts gradually. For example, stored 0.2 and new 0.3 give
                    // 0.23.
                    levels[0] = ((low - levels[0]) * 0.3f) + levels[0];
                    levels[1] = ((high - levels[1]) * 0.3f) + levels[1];
                }
                low = levels[0];
                high = levels[1];
            }
            float range = high - low;
            if (range < 0.2f) {
                // Forces a window at least 0.2 wide, centred on the midpoint. For example, low 0.5
                // and high 0.55 give low 0.425. Low is clamped to 0..0.8 so the window stays
                // inside 0..1.
                low = Math.max(0.0f, Math.min(0.8f, ((low + high) / 2.0f) - 0.1f));
                range = 0.2f;
            }
            char[][] cArr = (char[][]) Array.newInstance((Class<?>) char.class, height, width);
            for (int index = 0; index < count; index++) {
                float value = luminance[index];
                // Blends 75% of the stretched value with 25% of the raw luminance, then scales by
                // 12 into the ramp. A shade of 1.0 gives 12, which is clamped to index 11.
                float shade = (Math.max(0.0f, Math.min(1.0f, (value - low) / range)) * 0.75f) + (0.25f * value);
                cArr[index / width][index % width] = " .,:;-=+*#%@".charAt(Math.min(11, (int) (shade * 12)));
            }
            frame = cArr;
        } else {
            frame = null;
        }
        ((OverlayView) delayedTask.target).mainHandler.post(new TaskDispatcher2(delayedTask, frame, result, 2));
    }
}
