package app.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * Left/right paging for a {@link PageBar}. Right goes to the next page while
 * {@code forwardAllowed} and page + 5 does not pass {@code limit}; left goes to the
 * previous page while {@code backAllowed} and the page is past 1.
 */
public final class KeyNavigator implements View.OnKeyListener {

    public final PageBar owner;
    public final boolean forwardAllowed;
    public final int limit;
    public final boolean backAllowed;

    public KeyNavigator(PageBar owner,
               boolean forwardAllowed, int limit, boolean backAllowed) {
        this.owner = owner;
        this.forwardAllowed = forwardAllowed;
        this.limit = limit;
        this.backAllowed = backAllowed;
    }

    @Override public boolean onKey(View v, int key, KeyEvent event) {
        PageBar bar = owner;
        // Key-up and repeat actions return false so others handle them.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Returning false lets focus move normally. For example, with limit 12, page 7 may
            // advance (12 ≤ 12) but page 8 may not.
            if (!forwardAllowed || bar.page + 5 > limit) return false;
            bar.nextPage();
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Page 1 is the first page.
            if (!backAllowed || bar.page <= 1) return false;
            bar.previousPage();
            return true;
        }
        return false;
    }
}
