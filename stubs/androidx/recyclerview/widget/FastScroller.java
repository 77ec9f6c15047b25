// A small stand-in for androidx's FastScroller (androidx.recyclerview), because Google's Maven is out of reach.
// Written from this app's callers, and public here because the app's own scroll listener fills in its thumb
// fields: a decoration that draws a vertical and a horizontal thumb over the list while its state is not 0.
package androidx.recyclerview.widget;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class FastScroller extends RecyclerView.ItemDecoration {
    public final RecyclerView recyclerView;
    public final int scrollbarMinimumRange;
    final Drawable thumb;
    final int thumbThickness;
    public int recyclerViewWidth;
    public int recyclerViewHeight;
    public boolean needVerticalScrollbar;
    public boolean needHorizontalScrollbar;
    public int verticalThumbCenterY;
    public int verticalThumbHeight;
    public int horizontalThumbCenterX;
    public int horizontalThumbWidth;
    // 0 hidden, 1 visible.
    public int state;

    public FastScroller(RecyclerView recyclerView, Drawable thumb, int thumbThickness, int scrollbarMinimumRange) {
        this.recyclerView = recyclerView;
        this.thumb = thumb;
        this.thumbThickness = thumbThickness;
        this.scrollbarMinimumRange = scrollbarMinimumRange;
        recyclerView.addItemDecoration(this);
    }

    public void setState(int newState) {
        state = newState;
        recyclerView.invalidate();
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State listState) {
        recyclerViewWidth = parent.getWidth();
        recyclerViewHeight = parent.getHeight();
        if (state == 0) return;
        if (needVerticalScrollbar) {
            int top = verticalThumbCenterY - verticalThumbHeight / 2;
            thumb.setBounds(recyclerViewWidth - thumbThickness, top, recyclerViewWidth, top + verticalThumbHeight);
            thumb.draw(canvas);
        }
        if (needHorizontalScrollbar) {
            int left = horizontalThumbCenterX - horizontalThumbWidth / 2;
            thumb.setBounds(left, recyclerViewHeight - thumbThickness, left + horizontalThumbWidth, recyclerViewHeight);
            thumb.draw(canvas);
        }
    }
}
