package app.ui;

import android.view.View;

/**
 * Keeps the pivot of the CRT-scaled content where ScreenOverlayView draws its screen: centred
 * horizontally, and vertically so that the 0.94 scale leaves the top edge 2.2% of the height down
 * (3% margin less the 0.8% lift), i.e. pivotY = 0.022 / 0.06 of the height.
 */
public final class LayoutChangeListener2 implements View.OnLayoutChangeListener {

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        view.setPivotX((right - left) / 2.0f);
        view.setPivotY((bottom - top) * (0.022f / 0.06f));
    }
}
