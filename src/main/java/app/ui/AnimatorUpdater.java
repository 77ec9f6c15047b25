/*
 * Receives each frame of a ValueAnimator and applies it to the screen held in target, choosing by
 * mode. Mode 0 casts target to ClockDream, stores the animated Integer as its color and rebuilds
 * its gradient. Any other mode casts target to LiveActivity and moves its ticker horizontally by
 * the animated Float. If the target does not match the mode, the cast throws ClassCastException.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.ContextWrapper;
import android.graphics.drawable.GradientDrawable;

import com.dorravio.home.ClockDream;
import com.dorravio.home.LiveActivity;

/**
 * Animator listener: tints the clock dream's gradient with the animated color, or slides the live
 * activity's ticker horizontally.
 */
public final class AnimatorUpdater implements ValueAnimator.AnimatorUpdateListener {

    public final ContextWrapper target;
    public final int mode;

    public AnimatorUpdater(ContextWrapper contextWrapper, int mode) {
        this.mode = mode;
        this.target = contextWrapper;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        ContextWrapper target = this.target;
        switch (mode) {
            case 0:
                int i = ClockDream.UNSET;
                ClockDream dream = (ClockDream) target;
                Integer theme = (Integer) animation.getAnimatedValue();
                dream.color = theme;
                // Drops the alpha byte, so the three stops differ only in alpha. For example,
                // 0xFF336699 gives 0x40336699, 0x14336699 and 0x00336699. The last stop is fully
                // transparent.
                int rgb = theme & 0xFFFFFF;
                GradientDrawable gradient = dream.gradient;
                gradient.setColors(new int[]{(rgb) | 0x40000000, (rgb) | 0x14000000, rgb});
                break;
            default:
                ((LiveActivity) target).ticker.setTranslationX((Float) animation.getAnimatedValue());
                break;
        }
    }
}
