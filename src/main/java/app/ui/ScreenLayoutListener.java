/*
 * Reacts to a view's layout changes in one of two modes. Mode 0 sets the overlay gradient radius
 * to 62% of the new width. Any other mode recomputes the RecyclerView's top and bottom padding
 * from the new height and the cached tile settings.
 */
package app.ui;

import android.view.View;

import com.dorravio.home.MainActivity;

public final class ScreenLayoutListener implements View.OnLayoutChangeListener {
    public final int mode;
    public final MainActivity activity;
    public ScreenLayoutListener(MainActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        MainActivity activity = this.activity;
        switch (mode) {
        case 0:
            activity.overlayGradient.setGradientRadius((right - left) * 0.62f); break;
        default:
            int h = bottom - top, cols = MainActivity.columnCount;
            {
                // Pad the list so one row of app tiles sits at the bottom of the screen.
                TvSettings s = TvSettings.loadCached(activity);
                float gaps = s.gaps * 2;
                // Columns are clamped to 4..7, so scaleSteps[appCols - 4] always indexes 0..3.
                int appCols = Math.max(4, Math.min(7, s.appColumns));
                float scale = AppListAdapter.scaleSteps[appCols - 4];
                // Tile height in dp is 111 scaled by tileScale and the column step, plus double
                // gaps and 47 fixed dp; pad is the height left after that and 30 dp more, never
                // below zero.
                float itemH = s.tileScale * scale * 111f + gaps + 7f + 22f + 6f + 12f;
                float density = activity.density;
                int pad = Math.max(0, h - (int) (itemH * density) - (int) (density * 30f));
                // Bottom padding is the height minus pad, at least 40 dp; setPadding runs only
                // when either value changed, avoiding a needless relayout.
                int gap = Math.max((int) (activity.density * 40f), h - pad);
                if (activity.recyclerView.getPaddingTop() != pad
                        || activity.recyclerView.getPaddingBottom() != gap)
                    activity.recyclerView.setPadding(activity.recyclerView.getPaddingLeft(),
                            pad, activity.recyclerView.getPaddingRight(), gap);
            }
        }
    }
}
