package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorravio.home.MainActivity;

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
                AppAdapter adapter = (AppAdapter) target;
                // A position of -1 gets no menu.
                int position = ((AppViewHolder) arg).getAdapterPosition();
                TileListener listener = adapter.listener;
                if (listener != null && position != -1) {
                    // The listener is assumed to be the MainActivity; anything else throws
                    // ClassCastException here.
                    MainActivity activity = (MainActivity) listener;
                    // No menu while a tile is being moved.
                    if (activity.focusedIndex < 0) {
                        // tileAt checks bounds, so a position past the adapter's items gives no
                        // menu rather than throwing.
                        TileItem tile = tileAt(activity.appAdapter, position);
                        String key = tile != null ? tile.key : null;
                        if (key != null) {
                            RecyclerView.ViewHolder holder = activity.appGrid.findViewHolderForAdapterPosition(position);
                            if (holder != null) {
                                TileMenuPopup popup = activity.tileMenu;
                                // Any open tile menu is dismissed first, so only one is ever
                                // showing.
                                if (popup != null && popup.popupWindow.isShowing()) {
                                    activity.tileMenu.dismiss();
                                }
                                activity.tileMenu = new TileMenuPopup(activity, 300);
                                MenuSpec menu = new MenuSpec(activity.appAdapter.titleAt(position));
                                menu.addItem(activity.getString(2131558566), "\u2190\u2191\u2193\u2192",
                                        new IndexAction(activity, position, 3));
                                menu.addItem(activity.getString(2131558564), null, new KeyIndexAction(activity, key, position, 1));
                                TileItem linkTile = tileAt(activity.appAdapter, position);
                                LinkTarget link = linkTile != null ? linkTile.link : null;
                                // Link tiles get the LinkAction entry, all others the KeyAction(4)
                                // entry.
                                if (link != null) {
                                    menu.addItem(activity.getString(2131559117), null, new LinkAction(activity, link, 4));
                                } else {
                                    menu.addItem(activity.getString(2131558565), null, new KeyAction(4, activity, key));
                                }
                                TileItem current = tileAt(activity.appAdapter, position);
                                // The fourth entry is added only for tiles not marked builtIn.
                                if (current != null && !current.builtIn) {
                                    menu.addItem(activity.getString(2131558567), null, new KeyAction(5, activity, key));
                                }
                                activity.tileMenu.showAt(holder.itemView.findViewById(2131230784), menu);
                            }
                        }
                    }
                }
                // The long press is consumed even when no menu opens, so no click follows it.
                return true;
            }
            default:
                ((WidgetPanel) target).showWidgetMenu(widget, (JSONObject) arg);
                return true;
        }
    }

    /** The adapter's item at {@code position}, or null when out of range. */
    private static TileItem tileAt(AppAdapter adapter, int position) {
        if (position < 0) return null;
        ArrayList items = adapter.items;
        return position < items.size() ? (TileItem) items.get(position) : null;
    }
}
