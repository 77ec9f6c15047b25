package app.ui;

import com.dorravio.home.MainActivity;

public final class GridSpanLookup extends v0.v_2 {
    public final MainActivity activity;

    public GridSpanLookup(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int c(int position) {
        MainActivity mainActivity = activity;
        int agentCount = mainActivity.agentGrid.c();
        int regularCount = mainActivity.channelHelper.c();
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
