// A small stand-in for the list library's fast-scroller show/hide animation (FadeOutAnimator), which is not served here.
package app.widget;

import android.animation.ValueAnimator;

public class FadeOutAnimator {
    // 0 out, 1 fading in, 2 in, 3 fading out.
    public int state;
    public final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
}
