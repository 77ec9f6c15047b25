package app.ui;

import androidx.recyclerview.widget.GridLayoutManager;

import com.dorravio.home.MainActivity;

public final class GridSpanLookup extends GridLayoutManager.SpanSizeLookup {
    public final MainActivity activity;

    public GridSpanLookup(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getSpanSize(int position) {
        MainActivity mainActivity = activity;
        int appCount = mainActivity.appAdapter.getItemCount();
        int channelCount = mainActivity.channelHelper.getItemCount();
        // Positions before appCount take one cell each; the item at appCount and every
        // position from appCount + channelCount on fill a whole row.
        if (position < appCount) {
            return 1;
        }
        if (position >= channelCount + appCount) {
            return MainActivity.columnCount;
        }
        // The first channel item spans the full row as a header.
        return position == appCount ? MainActivity.columnCount : 1;
    }
}
