/*
 * Long-press handler that opens WidgetGrid's widget menu for its FramedLabel and JSON data.
 */
package app.ui;

import android.view.View;

import org.json.JSONObject;

public final class ItemLongPressListener implements View.OnLongClickListener {
    public final WidgetGrid handler;
    public final FramedLabel target;
    public final JSONObject data;

    public ItemLongPressListener(WidgetGrid handler, FramedLabel target, JSONObject data) {
        this.handler = handler;
        this.target = target;
        this.data = data;
    }

    @Override
    public final boolean onLongClick(View view) {
        handler.showWidgetMenu(target, data);
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
