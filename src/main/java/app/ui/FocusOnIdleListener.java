/*
 * A one-shot scroll listener. When scrolling settles, it unregisters itself and focuses the card
 * at the stored adapter position. If that row is not laid out, it focuses the list's first child
 * instead.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorravio.home.R;

public final class FocusOnIdleListener extends RecyclerView.OnScrollListener {
    public final int position;

    public FocusOnIdleListener(int position) {
        this.position = position;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView view, int scrollState) {
        View card;
        // State 0 is SCROLL_STATE_IDLE; dragging and settling states are ignored.
        if (scrollState != 0) {
            return;
        }
        // Once scrolling has settled, stop listening and focus the target card
        view.removeOnScrollListener(this);
        RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            card = holder.itemView.findViewById(R.id.card);
        } else {
            card = view.getChildAt(0);
        }
        if (card != null) {
            card.requestFocus();
        }
    }
}
