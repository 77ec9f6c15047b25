/*
 * Resets an image's Ken Burns transform when its animation ends. If the owner's current Ken Burns
 * animator targets the same image, it is cancelled and cleared first. Then scale and translation
 * go back to identity.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.ImageView;

public final class ResetScaleListener extends AnimatorListenerAdapter {
    public final KenBurnsView owner;

    public ResetScaleListener(KenBurnsView owner, ImageView v) {
        this.owner = owner;
        this.view = v;
    }

    public final ImageView view;

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationEnd(Animator animator) {
        KenBurnsView kenBurstView = this.owner;
        // Only an animator aimed at this same view is cleared, so a newer animator on another
        // image keeps running.
        if (kenBurstView.kenBurnsAnimator != null && kenBurstView.kenBurnsAnimator.getTarget() == this.view) {
            Animator active = kenBurstView.kenBurnsAnimator;
            if (active != null) {
                active.cancel();
                kenBurstView.kenBurnsAnimator = null;
            }
        }
        // The reset runs whether or not the owner's animator matched.
        this.view.setScaleX(1.0f);
        this.view.setScaleY(1.0f);
        this.view.setTranslationX(0.0f);
        this.view.setTranslationY(0.0f);
    }
}
