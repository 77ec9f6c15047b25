package app.ui;

import android.view.View;

/**
 * Row holder that adds nothing to its base.
 */
public final class ListItemHolder extends v0.f0_2 {

    /**
     * Only forwards the row view to the base constructor.
     */
    public ListItemHolder(View v) {
        super(v);
    }
}
