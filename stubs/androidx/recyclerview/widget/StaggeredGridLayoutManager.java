// A small stand-in for androidx's StaggeredGridLayoutManager (androidx.recyclerview), because Google's Maven
// is out of reach. Written from this app's callers: each item goes to the span that ends nearest the start,
// so items of different depths pack without row gaps; checkForGaps asks for a fresh layout when a span
// does not start at the list's leading edge.
package androidx.recyclerview.widget;

public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {
    final int spanCount;
    final int orientation;
    // Where each span's first item starts, as last laid out (-1: empty span).
    int[] spanStarts;

    public StaggeredGridLayoutManager(int spanCount, int orientation) {
        this.spanCount = Math.max(1, spanCount);
        this.orientation = orientation;
    }

    @Override
    void layoutItems(RecyclerView parent, int width, int height) {
        boolean vertical = orientation == LinearLayoutManager.VERTICAL;
        int across = Math.max(0, vertical ? width - parent.getPaddingLeft() - parent.getPaddingRight()
                : height - parent.getPaddingTop() - parent.getPaddingBottom());
        int crossStart = vertical ? parent.getPaddingLeft() : parent.getPaddingTop();
        int[] ends = new int[spanCount];
        spanStarts = new int[spanCount];
        java.util.Arrays.fill(ends, vertical ? parent.getPaddingTop() : parent.getPaddingLeft());
        java.util.Arrays.fill(spanStarts, -1);
        for (int position = 0; position < parent.holders.size(); position++) {
            int span = 0;
            for (int i = 1; i < spanCount; i++) {
                if (ends[i] < ends[span]) span = i;
            }
            int cellStart = across * span / spanCount;
            int cell = across * (span + 1) / spanCount - cellStart;
            RecyclerView.ViewHolder holder = parent.holders.get(position);
            int[] measured = measureItem(parent, holder, vertical ? cell : -1, vertical ? -1 : cell);
            if (spanStarts[span] < 0) spanStarts[span] = ends[span];
            if (vertical) {
                placeItem(parent, holder, crossStart + cellStart, ends[span]);
                ends[span] += measured[1];
            } else {
                placeItem(parent, holder, ends[span], crossStart + cellStart);
                ends[span] += measured[0];
            }
        }
    }

    public boolean checkForGaps() {
        RecyclerView parent = recyclerView;
        if (parent == null || spanStarts == null) return false;
        int edge = orientation == LinearLayoutManager.VERTICAL ? parent.getPaddingTop() : parent.getPaddingLeft();
        for (int start : spanStarts) {
            if (start >= 0 && start != edge) {
                parent.requestLayout();
                return true;
            }
        }
        return false;
    }
}
