package app.ui;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.web.WidgetValidator;

/** The place a widget was moved or resized to in the home widget editor; delivered to the widgets array it stores x, y, w and h. */
public final class MoveResult implements JsonArrayCallback {
    public final String id;
    public final int column, row, spanX, spanY;

    public MoveResult(String id, int column, int row, int spanX, int spanY) {
        this.id = id;
        this.column = column;
        this.row = row;
        this.spanX = spanX;
        this.spanY = spanY;
    }

    @Override
    public final void deliver(JSONArray widgets) throws JSONException {
        int index = WidgetValidator.indexOfWidget(widgets, id);
        if (index < 0) return;
        JSONObject widget = widgets.getJSONObject(index);
        widget.put("x", column).put("y", row).put("w", spanX).put("h", spanY)
                .put("updatedAt", System.currentTimeMillis());
    }
}
