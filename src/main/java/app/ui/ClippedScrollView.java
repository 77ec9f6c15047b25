/*
 * A ScrollView that clips its children's drawing to the part of the content now on screen.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ScrollView;

public final class ClippedScrollView extends ScrollView {
    @Override
    public final void dispatchDraw(Canvas canvas) {
        int scrollX;
        int scrollY;
        int saveCount = canvas.save();
        scrollX = getScrollX();
        scrollY = getScrollY();
        int right = getScrollX() + getWidth();
        int bottom = getScrollY() + getHeight();
        // The clip uses scroll coordinates: with scrollY 300 and height 800 it keeps y from 300 to
        // 1100.
        canvas.clipRect(scrollX, scrollY, right, bottom);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    public ClippedScrollView(Context context) {
        super(context);
    }
}
