/*
 * Runnable that passes its layout, client, item array and two maps to UiHelpers.scheduleRefresh
 * when run.
 */
package app.ui;

import android.widget.LinearLayout;

import java.util.Map;

import org.json.JSONArray;

import app.homeassistant.HaClient;

public final class LayoutFillTask implements Runnable {

    public final int mode;
    public final LinearLayout layout;
    public final HaClient view;
    public final JSONArray items;
    /**
     * Both maps are handed over as given; this task neither reads nor changes them.
     */
    public final Map views;
    public final Map values;

    public LayoutFillTask(LinearLayout layout, HaClient view, JSONArray items, Map views, Map values, int mode) {
        this.mode = mode;
        this.layout = layout;
        this.view = view;
        this.items = items;
        this.views = views;
        this.values = values;
    }

    @Override
    public void run() {
        // Both branches make the same call with the same fields, so the mode value does not change
        // what runs.
        switch (mode) {
            case 0:
                UiHelpers.scheduleRefresh(layout, view, items, views, values);
                break;
            default:
                UiHelpers.scheduleRefresh(layout, view, items, views, values);
                break;
        }
    }
}
