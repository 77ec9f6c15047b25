/*
 * Handles a choice from a widget's popup menu. Item id 3 passes a SettingWriter3(16, id) to the
 * grid's refresh. Any other item puts the grid into move mode (id 1) or resize mode (any other
 * id). It copies the widget's x, y, w and h into the grid's focus fields, shows a short hint and
 * rebuilds the grid.
 */
package app.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dorravio.home.R;

import org.json.JSONObject;

public final class MenuClickListener2 implements PopupMenu.OnMenuItemClickListener {
    public final WidgetGrid owner;
    public final JSONObject data;

    public MenuClickListener2(WidgetGrid owner, JSONObject data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        final WidgetGrid widgetGrid = this.owner;
        final JSONObject widget = this.data;
        final String id = widget.optString("id");
        if (item.getItemId() == 3) {
            widgetGrid.refresh(new SettingWriter3(16, id));
        } else {
            widgetGrid.focusedId = id;
            widgetGrid.focusedState = item.getItemId() == 1 ? "move" : "resize";
            widgetGrid.focusX = widget.optInt("x");
            widgetGrid.focusY = widget.optInt("y");
            // Width and height default to 1 when missing, while x and y default to 0 through
            // optInt.
            widgetGrid.focusW = widget.optInt("w", 1);
            widgetGrid.focusH = widget.optInt("h", 1);
            Toast.makeText(widgetGrid.activity, item.getItemId() == 1 ? R.string.widget_hint_move : R.string.widget_hint_resize, 0).show();
            widgetGrid.rebuild();
        }
        return true;
    }
}
