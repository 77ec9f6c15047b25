/*
 * Handles long clicks in one of two ways, chosen by kind. On a TileAdapter tile it builds the
 * app's context menu and shows it in a ContextMenuPopup kept on MainActivity. Otherwise it lists a
 * PageBar's pages in a PopupMenu whose selection goes to PopupMenuItemListener. Both paths return
 * true, so the long click is always consumed, even when a path exits early.
 */
package app.ui;

import android.view.View;
import android.widget.PopupMenu;

import app.web.PageLayout;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

/**
 * Long-click handler. Kind {@link #TILE_MENU} opens the context menu of a home tile;
 * any other kind opens the page menu of a {@link PageBar}.
 */
public final class LongClickHandler implements View.OnLongClickListener {

    public final int kind;
    public final Object target;

    static final int TILE_MENU = 0;

    public LongClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public boolean onLongClick(View v) {
        switch (kind) {
            case TILE_MENU: {
                TileAdapter adapter = (TileAdapter) target;
                int pos = adapter.recycler.getChildAdapterPosition(v);
                // A negative position means the view has no adapter position; the click is still
                // consumed.
                if (pos < 0) return true;
                boolean lead = adapter.hasLeadingTile();
                HomeView s = adapter.home;
                if (lead && pos == 0) s.callback.activity.setDisplayMode(3);
                else {
                    // The leading tile takes adapter position 0, so when it exists app indexes
                    // shift down by one: position 3 becomes app index 2.
                    int idx = lead ? pos - 1 : pos;
                    MainActivity a = s.callback.activity;
                    if (a.contentRows.tileIndex >= 0 || idx < 0 || idx >= a.appAdapter.items.size()) return true;
                    String pkg = ((LauncherItem) a.appAdapter.items.get(idx)).key;
                    if (pkg == null) return true;
                    // Only one context popup is kept: a popup that is showing is dismissed before
                    // menuPopup is replaced.
                    if (a.menuPopup != null && a.menuPopup.popup.isShowing()) a.menuPopup.dismiss();
                    a.menuPopup = new ContextMenuPopup(a, 300);
                    MenuBuilder menu = new MenuBuilder(a.appAdapter.getLabelAt(idx));
                    menu.addItem(a.getString(R.string.menu_move), "←↑↓→",
                            new MenuActionHandler3(a, idx, 8));
                    menu.addItem(a.getString(R.string.menu_uninstall), null,
                            new AppActionHandler(9, a, pkg));
                    WebApp webapp = ((LauncherItem) a.appAdapter.items.get(idx)).webApp;
                    // Web apps get an edit entry. Other items get a site settings entry, using the
                    // same package key as the uninstall entry.
                    if (webapp != null) {
                        menu.addItem(a.getString(R.string.webapp_edit), null,
                                new MenuActionHandler2(a, webapp, 5));
                    } else {
                        menu.addItem(a.getString(R.string.menu_site_settings), null,
                                new AppActionHandler(10, a, pkg));
                    }
                    a.menuPopup.show(v, menu); }
                return true;
            }
            default: {
                PageBar pbProto = (PageBar) target;
                PopupMenu profMenu = new PopupMenu(pbProto.activity, v);
                // The home entry uses item id 0. Each page entry uses its page number as its id
                // and i + 1 as its order, so pages follow home in list order.
                profMenu.getMenu().add(0, 0, 0, "⌂");
                for (int i = 0; i < pbProto.items.size(); i++) {
                    int page = (Integer) pbProto.items.get(i);
                    TvSettings settings = pbProto.host.view.settings;
                    // A page name is looked up only when settings exist and the page is positive.
                    // Otherwise the title ends in the bare separator, as in "2 · ".
                    profMenu.getMenu().add(0, page, i + 1,
                            pbProto.items.get(i) + " · " + (settings != null && page > 0 ? PageLayout.getPageName(page, settings.widgetConfig) : ""));
                }
                profMenu.setOnMenuItemClickListener(new PopupMenuItemListener(pbProto));
                profMenu.show();
                return true;
            }
        }
    }
}
