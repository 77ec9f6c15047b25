/*
 * Handles D-pad up and down on a card in the app grid, moving one row of MainActivity.columnCount
 * positions at a time. Up from the first row is left unhandled. Down from the last row moves focus
 * to the channel row below, or to a choice control when there are no channels.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorravio.home.MainActivity;

public final class MainKeyListener implements View.OnKeyListener {
    public final CardViewHolder adapterHolder;
    public final ItemEventListener selectorHolder;

    public MainKeyListener(CardViewHolder adapter, ItemEventListener selector) {
        this.adapterHolder = adapter;
        this.selectorHolder = selector;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        RecyclerView.ViewHolder h = this.adapterHolder;
        // Only ACTION_DOWN (0) of KEYCODE_DPAD_UP (19) or KEYCODE_DPAD_DOWN (20) is handled;
        // anything else, key-up included, falls through to default handling.
        if (event.getAction() != 0 || (keyCode != 19 && keyCode != 20)) {
            return false;
        }
        int itemCount = h.getAdapterPosition();
        ItemEventListener shell = this.selectorHolder;
        // A holder without an adapter position (-1) is left to default handling. The selector must
        // be a MainActivity, because it is cast directly.
        if (shell != null && itemCount != -1) {
            MainActivity ma = (MainActivity)shell;
            // Rows are derived from the column count; a partial last row is still a row.
            int n = ma.appAdapter.items.size();
            if (keyCode == 19) {
                // Returning false on the top row lets focus leave the grid upward.
                if (itemCount < MainActivity.columnCount) {
                    return false;
                }
                int scrollIndex = itemCount - MainActivity.columnCount;
                ma.scrollToChannel(scrollIndex);
                return true;
            }
            int lastIndex = n - 1;
            // This is the start of the last row: with 10 items and 4 columns, lastIndex 9 gives 9
            // / 4 * 4 = 8, so positions 8 and 9 take this branch.
            if (itemCount >= lastIndex / MainActivity.columnCount * MainActivity.columnCount) {
                if (ma.channelHelper.items.size() > 0) {
                    // Channels are addressed past the grid at n + 1 plus the same column, clamped
                    // to the last channel: position 9 (column 1) with 3 channels focuses 12.
                    int channelTabIndex = n + 1;
                    int channelsIndex = itemCount % MainActivity.columnCount;
                    int limit = Math.min(channelsIndex, ma.channelHelper.items.size() - 1);
                    ma.focusChannelAt(channelTabIndex + limit);
                } else {
                    ChoiceAdapter qr = ma.choiceAdapter;
                    int ControlsViewIndex;
                    if (qr.loaded) {
                        ControlsViewIndex = 1;
                    } else {
                        ControlsViewIndex = -1;
                    }
                    // When the choices are not loaded, focus does not move, but the key is still
                    // consumed.
                    if (ControlsViewIndex >= 0) {
                        ma.focusChannelAt(qr.columnCount + ControlsViewIndex);
                    }
                }
                return true;
            }
            int lastIndex2 = itemCount + MainActivity.columnCount;
            // Moves one row down, clamped to the last item: with 10 items and 4 columns, position
            // 5 goes to 9 and position 4 goes to 8.
            int finalIndex = Math.min(lastIndex2, lastIndex);
            ma.scrollToChannel(finalIndex);
            return true;
        }
        return false;
    }
}
