/*
 * Focuses the item at an adapter position and scrolls just far enough to show it fully plus a
 * margin: helper.dp(6.0f) across when horizontal, helper.dp(12.0f) down otherwise. If the item has
 * no view holder yet, nothing happens.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ScrollIntoViewRunnable implements Runnable {
    public final RecyclerView recyclerView;
    public final int position;
    public final HomeView helper;
    public final boolean horizontal;

    @Override
    public final void run() {
        HomeView helper = this.helper;
        RecyclerView recyclerView = this.recyclerView;
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(this.position);
        if (holder != null) {
            View view = holder.itemView;
            view.requestFocus();
            boolean horizontal = this.horizontal;
            if (horizontal) {
                int left = view.getLeft();
                int right = view.getRight();
                int width = recyclerView.getWidth();
                if (right > width) {
                    // Scrolls by the overflow plus the margin: if the margin is 12 and the item
                    // ends at 1040 in a 1000-wide list, it scrolls 52 to the right.
                    recyclerView.scrollBy(helper.dp(6.0f) + (right - width), 0);
                    return;
                } else {
                    if (left < 0) {
                        // left is negative here, so it scrolls back by the hidden part plus the
                        // margin, e.g. left -30 with margin 12 gives -42.
                        recyclerView.scrollBy(left - helper.dp(6.0f), 0);
                        return;
                    }
                    return;
                }
            }
            if (!horizontal) {
                int top = view.getTop();
                int bottom = view.getBottom();
                int height = recyclerView.getHeight();
                if (bottom > height) {
                    recyclerView.scrollBy(0, helper.dp(12.0f) + (bottom - height));
                } else if (top < 0) {
                    recyclerView.scrollBy(0, top - helper.dp(12.0f));
                }
            }
        }
    }

    public ScrollIntoViewRunnable(int position, HomeView helper, RecyclerView recyclerView, boolean horizontal) {
        this.helper = helper;
        this.recyclerView = recyclerView;
        this.position = position;
        this.horizontal = horizontal;
    }
}
