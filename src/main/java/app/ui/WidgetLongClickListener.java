/*
 * Handles long presses in two ways, chosen by type. For type 0, target is the app adapter and arg
 * the card holder. When no tile is being moved and the tile has a key and a laid-out view holder,
 * any showing popup is dismissed and a new menu is anchored to the tile banner, offering move,
 * hide, edit link or info, and uninstall for non-system tiles. For any other type, target is a
 * WidgetGrid and arg the widget JSON.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

import java.util.ArrayList;

import org.json.JSONObject;

/** Long-click handler: type 0 opens the menu of an app tile, any other type the menu of a widget. */
public final class WidgetLongClickListener implements View.OnLongClickListener {
    public final int type;
    public final Object target;
    public final Object arg;

    public WidgetLongClickListener(int type, Object target, Object arg) {
        this.type = type;
        this.target = target;
        this.arg = arg;
    }

    @Override public final boolean onLongClick(View widget) {
        switch (type) {
            case 0: {
                AppListAdapter adapter = (AppListAdapter) target;
                int position = ((CardViewHolder) arg).getAdapterPosition();
                ItemEventListener listener = adapter.listener;
                // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the holder is not
                // bound, so the press is ignored then; the adapter's listener is cast to
                // MainActivity.
                if (listener != null && position != -1) {
                    MainActivity activity = (MainActivity) listener;
                    // No menu while a tile is being moved.
                    if (activity.movingIndex < 0) {
                        LauncherItem tile = tileAt(activity.appAdapter, position);
                        String key = tile != null ? tile.key : null;
                        if (key != null) {
                            // findViewHolderForAdapterPosition returns null when the row is not
                            // laid out, which leaves no view to anchor the popup, so nothing is
                            // shown.
                            RecyclerView.ViewHolder holder = activity.recyclerView.findViewHolderForAdapterPosition(position);
                            if (holder != null) {
                                ContextMenuPopup popup = activity.menuPopup;
                                if (popup != null && popup.popup.isShowing()) {
                                    activity.menuPopup.dismiss();
                                }
                                activity.menuPopup = new ContextMenuPopup(activity, 300);
                                MenuBuilder menu = new MenuBuilder(activity.appAdapter.getLabelAt(position));
                                menu.addItem(activity.getString(R.string.tile_move), "\u2190\u2191\u2193\u2192",
                                        new MenuActionHandler3(activity, position, 3));
                                menu.addItem(activity.getString(R.string.tile_hide), null, new MenuActionHandler4(activity, key, position, 1));
                                // A tile with a webApp gets an edit-link entry; any other tile
                                // gets an app-info entry instead.
                                LauncherItem linkTile = tileAt(activity.appAdapter, position);
                                WebApp link = linkTile != null ? linkTile.webApp : null;
                                if (link != null) {
                                    menu.addItem(activity.getString(R.string.tile_edit_link), null, new MenuActionHandler2(activity, link, 4));
                                } else {
                                    menu.addItem(activity.getString(R.string.tile_info), null, new AppActionHandler(4, activity, key));
                                }
                                LauncherItem current = tileAt(activity.appAdapter, position);
                                if (current != null && !current.isSystem) {
                                    menu.addItem(activity.getString(R.string.tile_uninstall), null, new AppActionHandler(5, activity, key));
                                }
                                activity.menuPopup.show(holder.itemView.findViewById(R.id.app_banner), menu);
                            }
                        }
                    }
                }
                // Returns true even when no menu appears, so the long press is always consumed.
                return true;
            }
            default:
                ((WidgetGrid) target).showWidgetMenu(widget, (JSONObject) arg);
                return true;
        }
    }

    /** The adapter's item at {@code position}, or null when out of range. */
    private static LauncherItem tileAt(AppListAdapter adapter, int position) {
        // Negative positions and positions past the end give null, so each caller null-checks the
        // result.
        if (position < 0) return null;
        ArrayList items = adapter.items;
        return position < items.size() ? (LauncherItem) items.get(position) : null;
    }
}
