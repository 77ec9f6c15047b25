/*
 * Decides whether a PixelCopy capture of the screensaver shows anything, and escalates when it
 * comes back black. A successful copy has its bright pixels counted, then the bitmap is recycled
 * and the count is logged. If nothing is lit, the attempt number picks the next step: retry with a
 * software-layer WebView, schedule a later check, or have the SaverController switch to native.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.PixelCopy;
import android.webkit.WebView;

public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final SaverController host;
    public final Bitmap bitmap;
    public final int attempt;

    public PixelCopyCallback(SaverController pulseMonitor, Bitmap bitmap, int attempt) {
        this.host = pulseMonitor;
        this.bitmap = bitmap;
        this.attempt = attempt;
    }

    @Override // android.view.PixelCopy.OnPixelCopyFinishedListener
    public final void onPixelCopyFinished(int result) {
        SaverController pulseMonitor = this.host;
        Bitmap bmp = this.bitmap;
        int litPixels = 0;
        if (result == 0) {
            int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
            bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
            litPixels = 0;
            for (int p : pixels)
                if (((p >> 16) & 255) + ((p >> 8) & 255) + (p & 255) > 24)
                    litPixels++;
        }
        // The bitmap is recycled on every path, including failed copies, so nothing may use it
        // after this callback.
        bmp.recycle();
        Log.i("DorraVio", "salvaschermo: controllo visibile " + this.attempt
                + ": " + litPixels + " pixel accesi (copia " + result + ")");
        // A failed copy (result other than PixelCopy.SUCCESS) is only logged; escalation needs a
        // good copy with no lit pixels.
        if (result == 0 && litPixels <= 0) {
            Handler handler = pulseMonitor.handler;
            if (this.attempt == 0) {
                Log.w("DorraVio", "salvaschermo: schermo nero con WebView accelerata, provo layer software");
                WebView wv = pulseMonitor.webView;
                if (wv != null) wv.setLayerType(1, null);
                handler.postDelayed(new PulseWatchdog(pulseMonitor, 2), 1500L);
            } else {
                int current = this.attempt;
                // Attempt 0 is handled above; attempts 1 and 2, and anything from 5 up, give up on
                // the WebView, while attempts 3 and 4 post another deferred step after 800 ms.
                if (current < 3 || current >= 5) {
                    pulseMonitor.switchToNative("schermo nero dopo il disegno");
                } else {
                    handler.postDelayed(new DeferredAction2(current, 5, pulseMonitor), 800L);
                }
            }
        }
    }
}
