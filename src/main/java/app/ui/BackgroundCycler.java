/*
 * Advances a two-layer fractal backdrop by cross-fading to the next of 12 images, with all shared
 * state held in static fields of FractalBackdrop. primaryActive says which of imageA and imageB is
 * on top: the hidden one gets the new bitmap and fades in over 1600 ms while the other fades out,
 * and then the flag flips. Each pass, including one whose load fails, reschedules itself 12 s
 * later on the shared handler.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

/** Cross-fades the backdrop to the next of the 12 fractal images. */
public final class BackgroundCycler implements Runnable
{
  @Override
  public final void run()
  {
    // Returning here without posting again ends the cycle.
    if (!FractalBackdrop.running || FractalBackdrop.container == null) return;
    final Activity activity = FractalBackdrop.activity;
    if (activity == null) return;
    final ImageView back = FractalBackdrop.primaryActive ? FractalBackdrop.imageB : FractalBackdrop.imageA;
    final ImageView front = FractalBackdrop.primaryActive ? FractalBackdrop.imageA : FractalBackdrop.imageB;
    if (back == null || front == null) return;

    // Wraps after the last image: a cycleCount of 11 gives (11 + 1) % 12 = 0.
    int nextIndex = (FractalBackdrop.cycleCount + 1) % 12;
    Bitmap next = TvHelpers.loadFractalBitmap(activity, nextIndex);
    BackgroundCycler cycleTask = FractalBackdrop.cycleTask;
    Handler handler = FractalBackdrop.handler;
    if (next == null)
    {
      // cycleCount is left unchanged, so the next pass retries the same index.
      handler.postDelayed(cycleTask, 12000L);
      return;
    }

    if (FractalBackdrop.primaryActive)
    {
      Bitmap bitmapB = FractalBackdrop.bitmapB;
      // Only the hidden layer's old bitmap is recycled; the visible one stays on screen for the
      // fade.
      if (bitmapB != null && !bitmapB.isRecycled()) bitmapB.recycle();
      FractalBackdrop.bitmapB = next;
    }
    else
    {
      Bitmap bitmapA = FractalBackdrop.bitmapA;
      if (bitmapA != null && !bitmapA.isRecycled()) bitmapA.recycle();
      FractalBackdrop.bitmapA = next;
    }

    back.setImageBitmap(next);
    back.setAlpha(0f);
    back.animate().cancel();
    front.animate().cancel();
    FractalBackdrop.animateKenBurns(back);
    back.animate().alpha(1f).setDuration(1600L).setListener(null).start();
    front.animate().alpha(0f).setDuration(1600L).setListener(new ViewScaleResetListener(front)).start();

    FractalBackdrop.primaryActive = !FractalBackdrop.primaryActive;
    FractalBackdrop.cycleCount = nextIndex;
    FractalBackdrop.applyPalette(nextIndex);

    // Clears any pending post so only one cycle stays queued.
    handler.removeCallbacks(cycleTask);
    handler.postDelayed(cycleTask, 12000L);
  }
}
