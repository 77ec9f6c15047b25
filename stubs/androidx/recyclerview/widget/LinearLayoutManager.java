// A small stand-in for androidx's LinearLayoutManager (androidx.recyclerview), because Google's Maven is out
// of reach. Written from this app's callers: lays the items out in lines along its orientation; each line
// holds spanCount() cells (one here, more in GridLayoutManager) and is as deep as its deepest item.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    static final int HORIZONTAL = 0;
    static final int VERTICAL = 1;

    final int orientation;

    /** reverseLayout is not supported; the callers pass false. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }

    int spanCount() {
        return 1;
    }

    int spanSize(int position) {
        return 1;
    }

    @Override
    void layoutItems(RecyclerView parent, int width, int height) {
        boolean vertical = orientation == VERTICAL;
        int spans = spanCount();
        int across = vertical ? width - parent.getPaddingLeft() - parent.getPaddingRight()
                : height - parent.getPaddingTop() - parent.getPaddingBottom();
        across = Math.max(0, across);
        int crossStart = vertical ? parent.getPaddingLeft() : parent.getPaddingTop();
        int line = vertical ? parent.getPaddingTop() : parent.getPaddingLeft();
        int lineDepth = 0;
        int span = 0;
        for (int position = 0; position < parent.holders.size(); position++) {
            int size = Math.max(1, Math.min(spans, spanSize(position)));
            // An item that does not fit in what is left of the line starts the next one.
            if (span + size > spans) {
                line += lineDepth;
                lineDepth = 0;
                span = 0;
            }
            int cellStart = across * span / spans;
            int cell = across * (span + size) / spans - cellStart;
            RecyclerView.ViewHolder holder = parent.holders.get(position);
            int[] measured = measureItem(parent, holder, vertical ? cell : -1, vertical ? -1 : cell);
            if (vertical) {
                placeItem(parent, holder, crossStart + cellStart, line);
                lineDepth = Math.max(lineDepth, measured[1]);
            } else {
                placeItem(parent, holder, line, crossStart + cellStart);
                lineDepth = Math.max(lineDepth, measured[0]);
            }
            span += size;
        }
    }
}
