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
        int agentCount = mainActivity.agentGrid.getItemCount();
        int regularCount = mainActivity.channelHelper.getItemCount();
        // Positions before agentCount take one cell each; the item at agentCount and every
        // position from agentCount + regularCount on fill a whole row.
        if (position < agentCount) {
            return 1;
        }
        if (position >= regularCount + agentCount) {
            return MainActivity.columnCount;
        }
        // The first regular item spans the full row as a header.
        return position == agentCount ? MainActivity.columnCount : 1;
    }
}
