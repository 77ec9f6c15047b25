/*
 * Edits a settings JSON object in one of two ways, chosen by which constructor built it. Mode 0
 * rewrites racing.series so that one series is added or removed. Mode 1 sets or removes one entry
 * in the workspace names object. Both create a missing child object through
 * Utils.createChildObject before writing to it.
 */
package app.ui;

import com.dorravio.home.MainActivity;

import app.config.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUpdater implements JsonHandler {
    public final int mode;
    public final boolean remove;
    public final String name;
    public final Object value;

    /**
     * The argument order here is name, remove, settings, while the mode-1 constructor takes name,
     * label, remove.
     */
    public JsonUpdater(String name, boolean remove, TvSettings settings) {
        this.mode = 0;
        this.name = name;
        this.remove = remove;
        this.value = settings;
    }

    @Override
    public final void handle(JSONObject json) throws JSONException {
        Object value = this.value;
        String name = this.name;
        boolean remove = this.remove;
        switch (this.mode) {
            case 0:
                JSONObject racing = json.optJSONObject("racing");
                if (racing == null) {
                    racing = Utils.createChildObject("racing", json);
                }
                JSONArray series = new JSONArray();
                String[][] seriesNames = RacingSchedule.seriesNames;
                for (int index = 0; index < 9; index++) {
                    String[] entry = seriesNames[index];
                    // The named series goes in only when it is not being removed. Every other
                    // series keeps its presence in racingSeries, and the list follows the order of
                    // the first 9 seriesNames entries. For example, adding "X" keeps the current
                    // ones and puts "X" in its place.
                    if (entry[0].equals(name) ? !remove : ((TvSettings) value).racingSeries.contains(entry[0])) {
                        series.put(entry[0]);
                    }
                }
                racing.put("series", series);
                break;
            default:
                JSONObject names = MainActivity.optWorkspacesObject(json).optJSONObject("names");
                if (names == null) {
                    names = Utils.createChildObject("names", MainActivity.optWorkspacesObject(json));
                }

                if (remove) {
                    names.remove(name);
                } else {
                    // value holds the label string passed to the mode-1 constructor.
                    names.put(name, (String) value);
                }
                break;
        }
    }

    public JsonUpdater(String name, String label, boolean remove) {
        this.mode = 1;
        this.remove = remove;
        this.name = name;
        this.value = label;
    }
}
