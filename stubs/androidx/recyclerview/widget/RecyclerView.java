// A small stand-in for androidx's RecyclerView (androidx.recyclerview), because Google's Maven is out of
// reach. Written from this app's callers, with only the members they use: a scrolling ViewGroup that binds
// one view holder per adapter position, has its layout manager measure and place them all, keeps only the
// views that meet the visible area (and a focused one) attached, draws item decorations, tells scroll
// listeners, and scrolls directly, smoothly or to a position. Item changes are not animated.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.HashMap;

public class RecyclerView extends ViewGroup {
    static final int NO_POSITION = -1;
    static final long NO_ID = -1;
    static final int SCROLL_STATE_IDLE = 0;
    static final int SCROLL_STATE_SETTLING = 2;

    Adapter adapter;
    LayoutManager layout;
    boolean hasFixedSize;
    final ArrayList<ItemDecoration> decorations = new ArrayList<>();
    final ArrayList<OnScrollListener> scrollListeners = new ArrayList<>();
    final State state = new State();
    // One bound holder per adapter position; the layout manager fills in their frames.
    final ArrayList<ViewHolder> holders = new ArrayList<>();
    boolean dataChanged;
    boolean blockLayoutRequests;
    boolean laidOut;
    // Scroll offset of the content, and its size (paddings included), set by the layout manager.
    int offsetX, offsetY;
    int contentWidth, contentHeight;
    int pendingScrollPosition = NO_POSITION;
    int pendingSmoothPosition = NO_POSITION;
    int scrollState = SCROLL_STATE_IDLE;
    OverScroller scroller;
    final Flinger flinger = new Flinger();
    final Rect tmpRect = new Rect();

    final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        void onChanged() {
            dataSetChanged();
        }

        @Override
        void onItemRangeMoved(int from, int to) {
            // The holder follows its item, so a focused view keeps showing the moved item.
            if (from < holders.size() && to < holders.size()) holders.add(to, holders.remove(from));
            dataSetChanged();
        }
    };

    // With a fixed size, a data change lays out only this list again (on the next frame), not its parents.
    final Runnable updateChildViews = new Runnable() {
        @Override
        public void run() {
            if (dataChanged && laidOut) layoutPass(getWidth(), getHeight());
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (layout != null) layout.recyclerView = null;
        layout = layoutManager;
        // Any layout manager is taken over as it is here; the library's RecyclerView throws
        // IllegalArgumentException when the manager is already attached to another RecyclerView.
        if (layoutManager != null) layoutManager.recyclerView = this;
        requestLayout();
    }

    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) adapter.observers.remove(observer);
        for (ViewHolder holder : holders) drop(holder);
        holders.clear();
        adapter = newAdapter;
        if (newAdapter != null) newAdapter.observers.add(observer);
        offsetX = offsetY = 0;
        dataChanged = true;
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setHasFixedSize(boolean fixed) {
        hasFixedSize = fixed;
    }

    /** The stand-in animates no item changes, so there is no animator to set or switch off. */
    public void setItemAnimator(ItemAnimator animator) {
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        setWillNotDraw(false);
        requestLayout();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void removeOnScrollListener(OnScrollListener listener) {
        scrollListeners.remove(listener);
    }

    // Holders and positions

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        if (dataChanged || position < 0 || position >= holders.size()) return null;
        ViewHolder holder = holders.get(position);
        return holder != null && holder.itemView.getParent() == this ? holder : null;
    }

    public View findContainingItemView(View view) {
        View child = view;
        while (child != null && child.getParent() != this) {
            child = child.getParent() instanceof View ? (View) child.getParent() : null;
        }
        return child;
    }

    /**
     * A view that is not this list's item gives null here; the library's getChildViewHolder throws
     * IllegalArgumentException for a view whose parent is some other view group.
     */
    ViewHolder getChildViewHolder(View child) {
        ViewGroup.LayoutParams params = child == null ? null : child.getLayoutParams();
        if (!(params instanceof LayoutParams)) return null;
        ViewHolder holder = ((LayoutParams) params).holder;
        return holder != null && holder.owner == this ? holder : null;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder == null ? NO_POSITION : holder.position;
    }

    // Scrolling

    @Override
    public void scrollBy(int x, int y) {
        // Both axes scroll here whatever the layout manager's orientation, and even with no layout
        // manager; the library's scrollBy does nothing without a layout manager and drops movement
        // along an axis its layout manager cannot scroll.
        scrollByInternal(x, y);
    }

    public void smoothScrollBy(int dx, int dy) {
        // No layout manager or orientation check happens here; the library's smoothScrollBy logs
        // an error and returns when no layout manager is set, and scrolls only along the axes the
        // layout manager can scroll.
        if (dx != 0 || dy != 0) startSmoothScroll(dx, dy);
    }

    public void scrollToPosition(int position) {
        flinger.stop();
        pendingScrollPosition = position;
        requestLayout();
    }

    public void smoothScrollToPosition(int position) {
        if (layout == null) {
            Log.e("RecyclerView", "Cannot smooth scroll without a LayoutManager set. Call setLayoutManager with a non-null argument.");
            return;
        }
        if (!laidOut || dataChanged) {
            // Where the item will be is known after the next layout, which starts the scroll.
            pendingSmoothPosition = position;
            requestLayout();
            return;
        }
        if (position < 0 || position >= holders.size()) return;
        int[] distance = distanceToShow(position);
        // Runs even for no distance, so scroll listeners always see the list settle.
        startSmoothScroll(distance[0], distance[1]);
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return offsetX;
    }

    @Override
    public int computeVerticalScrollOffset() {
        return offsetY;
    }

    @Override
    public int computeHorizontalScrollRange() {
        return contentWidth;
    }

    @Override
    public int computeVerticalScrollRange() {
        return contentHeight;
    }

    /** Moves the content, clamped to its size; returns whether it moved. */
    boolean scrollByInternal(int dx, int dy) {
        int x = Math.max(0, Math.min(offsetX + dx, contentWidth - getWidth()));
        int y = Math.max(0, Math.min(offsetY + dy, contentHeight - getHeight()));
        int movedX = x - offsetX;
        int movedY = y - offsetY;
        if (movedX == 0 && movedY == 0) return false;
        offsetX = x;
        offsetY = y;
        placeChildren();
        invalidate();
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrolled(this, movedX, movedY);
        return true;
    }

    void startSmoothScroll(int dx, int dy) {
        if (scroller == null) scroller = new OverScroller(getContext());
        // A scroll already running is taken over without settling in between.
        removeCallbacks(flinger);
        scroller.startScroll(0, 0, dx, dy);
        flinger.lastX = flinger.lastY = 0;
        setScrollState(SCROLL_STATE_SETTLING);
        postOnAnimation(flinger);
    }

    void setScrollState(int newState) {
        if (newState == scrollState) return;
        scrollState = newState;
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrollStateChanged(this, newState);
    }

    /** The scroll that brings the item at position fully into the padded area, nearest edge first. */
    int[] distanceToShow(int position) {
        ViewHolder holder = holders.get(position);
        int dx = distance(holder.left - offsetX, holder.right - offsetX, getPaddingLeft(), getWidth() - getPaddingRight());
        int dy = distance(holder.top - offsetY, holder.bottom - offsetY, getPaddingTop(), getHeight() - getPaddingBottom());
        dx = Math.max(0, Math.min(offsetX + dx, contentWidth - getWidth())) - offsetX;
        dy = Math.max(0, Math.min(offsetY + dy, contentHeight - getHeight())) - offsetY;
        return new int[]{dx, dy};
    }

    static int distance(int start, int end, int min, int max) {
        if (start < min) return start - min;
        if (end > max) return Math.min(end - max, start - min);
        return 0;
    }

    final class Flinger implements Runnable {
        int lastX, lastY;

        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            boolean wanted = x != lastX || y != lastY;
            boolean moved = scrollByInternal(x - lastX, y - lastY);
            lastX = x;
            lastY = y;
            // Stops at the end of the scroll, or where the content cannot move any further.
            if (more && (moved || !wanted)) {
                postOnAnimation(this);
            } else {
                stop();
            }
        }

        void stop() {
            removeCallbacks(this);
            if (scroller != null) scroller.forceFinished(true);
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    // Focus

    @Override
    public void requestChildFocus(View child, View focused) {
        if (layout != null && focused != null) {
            Rect rect = tmpRect;
            rect.set(0, 0, focused.getWidth(), focused.getHeight());
            offsetDescendantRectToMyCoords(focused, rect);
            rect.offset(-child.getLeft(), -child.getTop());
            layout.requestChildRectangleOnScreen(this, child, rect, !laidOut, true);
        }
        super.requestChildFocus(child, focused);
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
        return layout != null && layout.requestChildRectangleOnScreen(this, child, rect, immediate, false);
    }

    // Data changes

    void dataSetChanged() {
        dataChanged = true;
        if (hasFixedSize && laidOut) {
            removeCallbacks(updateChildViews);
            postOnAnimation(updateChildViews);
        } else {
            requestLayout();
        }
    }

    /** Binds a holder to every position, keeping each item's holder (by stable id, else by position). */
    void bindHolders() {
        dataChanged = false;
        int count = adapter.getItemCount();
        boolean byId = adapter.hasStableIds();
        ArrayList<ViewHolder> old = new ArrayList<>(holders);
        HashMap<Long, ViewHolder> oldById = new HashMap<>();
        if (byId) {
            for (ViewHolder holder : old) oldById.put(holder.itemId, holder);
        }
        holders.clear();
        int[] types = new int[count];
        for (int position = 0; position < count; position++) {
            types[position] = adapter.getItemViewType(position);
            ViewHolder holder = null;
            if (byId) {
                holder = oldById.get(adapter.getItemId(position));
                if (holder != null && holder.viewType == types[position] && old.remove(holder)) {
                    oldById.remove(holder.itemId);
                } else {
                    holder = null;
                }
            } else if (position < old.size() && old.get(position) != null && old.get(position).viewType == types[position]) {
                holder = old.set(position, null);
            }
            holders.add(holder);
        }
        for (int position = 0; position < count; position++) {
            ViewHolder holder = holders.get(position);
            if (holder == null) {
                for (int i = 0; i < old.size() && holder == null; i++) {
                    ViewHolder spare = old.get(i);
                    if (spare != null && spare.viewType == types[position]) holder = old.set(i, null);
                }
                if (holder == null) holder = adapter.createViewHolder(this, types[position]);
                holders.set(position, holder);
            }
            holder.owner = this;
            holder.position = position;
            holder.viewType = types[position];
            holder.itemId = byId ? adapter.getItemId(position) : NO_ID;
            holder.bindingOffset = 0;
            adapter.onBindViewHolder(holder, position);
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            if (!(params instanceof LayoutParams)) {
                params = params == null ? generateDefaultLayoutParams() : generateLayoutParams(params);
                holder.itemView.setLayoutParams(params);
            }
            ((LayoutParams) params).holder = holder;
        }
        for (ViewHolder spare : old) {
            if (spare != null) drop(spare);
        }
    }

    void drop(ViewHolder holder) {
        if (holder.itemView.getParent() == this) removeViewInLayout(holder.itemView);
        holder.owner = null;
        holder.position = NO_POSITION;
    }

    /** The sum of the decorations' offsets around an item view. */
    Rect itemInsets(View view) {
        Rect insets = new Rect();
        for (ItemDecoration decoration : decorations) {
            tmpRect.setEmpty();
            decoration.getItemOffsets(tmpRect, view, this, state);
            insets.left += tmpRect.left;
            insets.top += tmpRect.top;
            insets.right += tmpRect.right;
            insets.bottom += tmpRect.bottom;
        }
        return insets;
    }

    // Layout

    @Override
    public void requestLayout() {
        if (!blockLayoutRequests) super.requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY && MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY) {
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
            return;
        }
        measureItems(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        setMeasuredDimension(resolveSize(contentWidth, widthSpec), resolveSize(contentHeight, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutPass(r - l, b - t);
    }

    void layoutPass(int width, int height) {
        measureItems(width, height);
        laidOut = true;
        int oldX = offsetX;
        int oldY = offsetY;
        int position = pendingScrollPosition;
        pendingScrollPosition = NO_POSITION;
        if (position >= 0 && position < holders.size()) {
            int[] distance = distanceToShow(position);
            offsetX += distance[0];
            offsetY += distance[1];
        }
        offsetX = Math.max(0, Math.min(offsetX, contentWidth - width));
        offsetY = Math.max(0, Math.min(offsetY, contentHeight - height));
        placeChildren();
        invalidate();
        if (offsetX != oldX || offsetY != oldY) {
            for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrolled(this, offsetX - oldX, offsetY - oldY);
        }
        position = pendingSmoothPosition;
        pendingSmoothPosition = NO_POSITION;
        if (position >= 0) smoothScrollToPosition(position);
    }

    void measureItems(int width, int height) {
        contentWidth = getPaddingLeft() + getPaddingRight();
        contentHeight = getPaddingTop() + getPaddingBottom();
        if (adapter == null || layout == null) return;
        blockLayoutRequests = true;
        try {
            if (dataChanged) bindHolders();
            layout.layoutItems(this, width, height);
        } finally {
            blockLayoutRequests = false;
        }
    }

    /** Attaches the item views that meet the visible area (or hold focus), detaches the others, and places them. */
    void placeChildren() {
        int width = getWidth();
        int height = getHeight();
        for (ViewHolder holder : holders) {
            View view = holder.itemView;
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            Rect insets = params.insets;
            int left = holder.left - offsetX;
            int top = holder.top - offsetY;
            int right = holder.right - offsetX;
            int bottom = holder.bottom - offsetY;
            boolean visible = right + params.rightMargin + insets.right > 0 && left - params.leftMargin - insets.left < width
                    && bottom + params.bottomMargin + insets.bottom > 0 && top - params.topMargin - insets.top < height;
            if (visible || view.hasFocus()) {
                if (view.getParent() != this) addViewInLayout(view, -1, params, true);
                view.layout(left, top, right, bottom);
            } else if (view.getParent() == this) {
                removeViewInLayout(view);
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) params) : new LayoutParams(params);
    }

    // Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration decoration : decorations) decoration.onDraw(canvas, this, state);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        for (ItemDecoration decoration : decorations) decoration.onDrawOver(canvas, this, state);
    }

    // Nested types

    public abstract static class Adapter<VH extends ViewHolder> {
        final ArrayList<AdapterDataObserver> observers = new ArrayList<>();
        boolean hasStableIds;

        public abstract int getItemCount();

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void setHasStableIds(boolean stable) {
            // Stable ids can be switched at any time here; the library's Adapter throws
            // IllegalStateException when this is called while observers are registered, for
            // example once the adapter is set on a list.
            hasStableIds = stable;
        }

        final boolean hasStableIds() {
            return hasStableIds;
        }

        final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            holder.viewType = viewType;
            return holder;
        }

        public final void notifyDataSetChanged() {
            for (int i = observers.size() - 1; i >= 0; i--) observers.get(i).onChanged();
        }

        public final void notifyItemRangeChanged(int start, int count) {
            for (int i = observers.size() - 1; i >= 0; i--) observers.get(i).onItemRangeChanged(start, count);
        }

        public final void notifyItemMoved(int from, int to) {
            for (int i = observers.size() - 1; i >= 0; i--) observers.get(i).onItemRangeMoved(from, to);
        }
    }

    abstract static class AdapterDataObserver {
        abstract void onChanged();

        /**
         * Range changes and moves fall back to onChanged here, so an observer that overrides only
         * onChanged still hears of every change; in the library's AdapterDataObserver every
         * callback is empty by default.
         */
        void onItemRangeChanged(int start, int count) {
            onChanged();
        }

        void onItemRangeMoved(int from, int to) {
            onChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        RecyclerView owner;
        // Position in the list, and how far the adapter that bound it starts into the list.
        int position = NO_POSITION;
        int bindingOffset;
        int viewType;
        long itemId = NO_ID;
        // Frame of the item view in content coordinates, set by the layout manager.
        int left, top, right, bottom;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        /** The position within the adapter that bound this holder (for a ConcatAdapter, the inner one). */
        public final int getAdapterPosition() {
            return owner == null ? NO_POSITION : position - bindingOffset;
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        ViewHolder holder;
        final Rect insets = new Rect();

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** Places the item views; the stand-in's layout managers measure and place every item. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        /** Measures every holder's view and sets its frame in content coordinates, and the content size. */
        abstract void layoutItems(RecyclerView parent, int width, int height);

        /** Scrolls the least distance that shows rect (in child's coordinates) inside the padded area. */
        public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
            int left = child.getLeft() + rect.left;
            int top = child.getTop() + rect.top;
            int dx = distance(left, left + rect.width(), parent.getPaddingLeft(), parent.getWidth() - parent.getPaddingRight());
            int dy = distance(top, top + rect.height(), parent.getPaddingTop(), parent.getHeight() - parent.getPaddingBottom());
            if (dx == 0 && dy == 0) return false;
            if (immediate) {
                parent.scrollBy(dx, dy);
            } else {
                parent.smoothScrollBy(dx, dy);
            }
            return true;
        }

        /**
         * Measures an item view for a cell of the given size (-1: unbounded) and stores its decoration
         * insets; returns its size with margins and insets.
         */
        static int[] measureItem(RecyclerView parent, ViewHolder holder, int cellWidth, int cellHeight) {
            View view = holder.itemView;
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            params.insets.set(parent.itemInsets(view));
            int usedX = params.leftMargin + params.rightMargin + params.insets.left + params.insets.right;
            int usedY = params.topMargin + params.bottomMargin + params.insets.top + params.insets.bottom;
            view.measure(childSpec(cellWidth, usedX, params.width), childSpec(cellHeight, usedY, params.height));
            return new int[]{view.getMeasuredWidth() + usedX, view.getMeasuredHeight() + usedY};
        }

        static int childSpec(int cell, int used, int wanted) {
            if (wanted >= 0) return MeasureSpec.makeMeasureSpec(wanted, MeasureSpec.EXACTLY);
            if (cell < 0) return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int room = Math.max(0, cell - used);
            return MeasureSpec.makeMeasureSpec(room, wanted == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }

        /** Sets the frame of a measured item whose decorated box starts at (x, y), and grows the content size. */
        static void placeItem(RecyclerView parent, ViewHolder holder, int x, int y) {
            View view = holder.itemView;
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            holder.left = x + params.leftMargin + params.insets.left;
            holder.top = y + params.topMargin + params.insets.top;
            holder.right = holder.left + view.getMeasuredWidth();
            holder.bottom = holder.top + view.getMeasuredHeight();
            parent.contentWidth = Math.max(parent.contentWidth, holder.right + params.rightMargin + params.insets.right + parent.getPaddingRight());
            parent.contentHeight = Math.max(parent.contentHeight, holder.bottom + params.bottomMargin + params.insets.bottom + parent.getPaddingBottom());
        }
    }

    /**
     * Carries nothing here; the library's State gives decorations and layout managers values such
     * as the item count and the target scroll position.
     */
    public static class State {
    }

    public abstract static class ItemDecoration {
        public void onDraw(Canvas canvas, RecyclerView parent, State state) {
        }

        public void onDrawOver(Canvas canvas, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public abstract static class ItemAnimator {
    }
}
