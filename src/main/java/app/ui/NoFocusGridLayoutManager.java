/*
 * A GridLayoutManager with the given span count that declines every request to scroll a child
 * rectangle into view, such as those RecyclerView makes when a child takes focus.
 */
package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class NoFocusGridLayoutManager extends GridLayoutManager {
    // never scrolls to bring a child rectangle on screen
    @Override
    public final boolean requestChildRectangleOnScreen(RecyclerView recyclerView, View view, Rect rect, boolean z, boolean z2) {
        // Returning false reports that no scrolling took place.
        return false;
    }

    public NoFocusGridLayoutManager(Context context, int i) {
        super(context, i);
    }
}
