/*
 * Runnable that looks up a TextView and a text under the same key in two maps and passes both,
 * with the key and the JSON data, to UiHelpers.showState. Both modes do the same.
 */
package app.ui;

import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;

public final class TextUpdateRunnable implements Runnable {

    public final int mode;
    public final Map views;
    public final String key;
    public final Map texts;
    public final JSONObject data;

    public TextUpdateRunnable(Map views, String key, Map texts, JSONObject data, int mode) {
        this.mode = mode;
        this.views = views;
        this.key = key;
        this.texts = texts;
        this.data = data;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // A key that is absent from either map yields null for that value, and the null is
                // passed on unchanged.
                TextView view = (TextView) views.get(key);
                UiHelpers.showState(view, (String) texts.get(key), key, data);
                break;
            default:
                TextView view2 = (TextView) views.get(key);
                UiHelpers.showState(view2, (String) texts.get(key), key, data);
                break;
        }
    }
}
