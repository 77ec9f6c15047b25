/*
 * Handles clicks in a PageBar's popup menu by setting the host view's widget page to the clicked
 * item's id, passing the string "remote", and always reports the click as consumed.
 */
package app.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

public final class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final PageBar owner;

    public PopupMenuItemListener(PageBar owner) {
        this.owner = owner;
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        owner.host.view.setWidgetPage(menuItem.getItemId(), "remote");
        return true;
    }
}
