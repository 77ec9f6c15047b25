/*
 * Shows a slowly zooming and panning image, with two stacked full-size image views so one can
 * cross-fade over the other. start runs only once: with no bitmap loaded yet it hands loading to a
 * background task and returns, otherwise it animates the current view and schedules resetRunnable
 * after 12 seconds. animateView restarts the zoom-and-pan from a neutral transform each time,
 * flipping pan direction by the parity of rotation.
 */
package app.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.config.ActionRunnable;
import app.homeassistant.LightHubs;

public final class KenBurnsView extends FrameLayout {
    public final ImageView primaryView;
    public final ImageView secondaryView;
    public Bitmap bitmapA;
    public Bitmap bitmapB;
    /**
     * Chooses which of the two image views is current when animating.
     */
    public boolean useFirst = true;
    /**
     * Keeps start from queuing a second load while one is in progress.
     */
    public boolean loading;
    public int rotation;
    /**
     * Guards start so repeated calls do nothing after the first.
     */
    public boolean started;
    public ObjectAnimator kenBurnsAnimator;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ActionRunnable resetRunnable = new ActionRunnable(10, KenBurnsView.this);

    public KenBurnsView(Context context) {
        super(context);
        setFocusable(false);
        setClickable(false);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO and 2 for the layer type is LAYER_TYPE_HARDWARE,
        // which keeps the decorative, animated image out of accessibility and on a GPU layer.
        setImportantForAccessibility(2);
        setLayerType(2, null);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setFocusable(false);
        imageView.setClickable(false);
        imageView.setImportantForAccessibility(2);
        imageView.setLayerType(2, null);
        this.primaryView = imageView;
        ImageView imageView2 = new ImageView(context);
        imageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView2.setFocusable(false);
        imageView2.setClickable(false);
        imageView2.setImportantForAccessibility(2);
        imageView2.setLayerType(2, null);
        this.secondaryView = imageView2;
        addView(imageView, new LayoutParams(-1, -1));
        addView(imageView2, new LayoutParams(-1, -1));
        // The second view starts fully transparent, so only the first is visible at first.
        imageView2.setAlpha(0.0f);
    }

    public final void start() {
        if (this.started) {
            return;
        }
        this.started = true;
        if (this.bitmapA == null && !this.loading) {
            this.loading = true;
            Context context = getContext().getApplicationContext();
            LightHubs.post(new TaskRunnable2(6, KenBurnsView.this, context));
            return;
        }
        animateView(this.useFirst ? this.primaryView : this.secondaryView);
        // Removing any pending reset first ensures only one is queued; it fires at 12 s, before
        // the 13.6 s animation ends.
        mainHandler.removeCallbacks(this.resetRunnable);
        mainHandler.postDelayed(this.resetRunnable, 12000L);
    }

    public final void animateView(ImageView imageView) {
        if (this.kenBurnsAnimator != null) {
            // Cancelling the previous animator prevents two animators from driving the same view
            // properties.
            this.kenBurnsAnimator.cancel();
            this.kenBurnsAnimator = null;
        }
        if (imageView == null) {
            return;
        }
        // Alternate the pan direction between runs
        float direction = this.rotation % 2 == 0 ? 1.0f : -1.0f;
        // Resetting scale and translation makes each run start from the neutral position, even
        // when an earlier animation was cut short.
        imageView.setScaleX(1.0f);
        imageView.setScaleY(1.0f);
        imageView.setTranslationX(0.0f);
        imageView.setTranslationY(0.0f);
        // Zooms to 105% while panning 18 px horizontally and 10 px vertically in the opposite
        // sense; a negative direction mirrors both offsets.
        this.kenBurnsAnimator = ObjectAnimator.ofPropertyValuesHolder(imageView, PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.05f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.05f), PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0.0f, 18.0f * direction), PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0.0f, -10.0f * direction));
        this.kenBurnsAnimator.setDuration(13600L);
        this.kenBurnsAnimator.setInterpolator(new LinearInterpolator());
        this.kenBurnsAnimator.start();
    }
}
