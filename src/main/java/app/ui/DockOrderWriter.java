/*
 * Fills a JSON object with two lists, converted by TvSettings.toJsonArray, under the keys dock and
 * order; handle writes the same output in every mode.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DockOrderWriter implements JsonHandler {
    public final int mode;
    public final List dock;
    public final List order;

    @Override
    public final void handle(JSONObject json) throws JSONException {
        switch (this.mode) {
            case 0:
                // JSONObject.put replaces any earlier value under a key, so existing dock and
                // order entries are overwritten, not merged.
                json.put("dock", TvSettings.toJsonArray(this.dock));
                json.put("order", TvSettings.toJsonArray(this.order));
                break;
            default:
                json.put("dock", TvSettings.toJsonArray(this.dock));
                json.put("order", TvSettings.toJsonArray(this.order));
                break;
        }
    }

    public DockOrderWriter(ArrayList dock, ArrayList order, int mode) {
        this.mode = mode;
        this.dock = dock;
        this.order = order;
    }
}
