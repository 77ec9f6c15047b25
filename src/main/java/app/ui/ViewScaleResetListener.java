/*
 * Resets an image view's scale and translation when its animation ends. First it cancels and
 * clears the shared FractalBackdrop.animator if that animator is driving this same view.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.widget.ImageView;

public final class ViewScaleResetListener extends AnimatorListenerAdapter {
    public final ImageView view;

    public ViewScaleResetListener(ImageView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animator a) {
        ObjectAnimator anim = FractalBackdrop.animator;
        // Only an animator aimed at this view is cancelled, so one already moved to another view
        // keeps running. Clearing the field stops later checks from finding it.
        if (anim != null && anim.getTarget() == view) {
            Animator held = FractalBackdrop.animator;
            if (held != null) {
                held.cancel();
                FractalBackdrop.animator = null;
            }
        }
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }
}
