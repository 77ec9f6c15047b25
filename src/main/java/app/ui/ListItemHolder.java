package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder that adds nothing to its base.
 */
public final class ListItemHolder extends RecyclerView.ViewHolder {

    /**
     * Only forwards the row view to the base constructor.
     */
    public ListItemHolder(View v) {
        super(v);
    }
}
