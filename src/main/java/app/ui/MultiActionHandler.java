package app.ui;

import com.dorravio.home.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.config.Utils;

/**
 * Menu rows of MainActivity that carry more than a kind, and the config writes they make.
 * Kind 0 writes one remote-key binding (key name, field, press kind, value), kind 1 unhides one
 * id, kind 2 switches one AI source on or off.
 */
public final class MultiActionHandler implements ActionHandler, JsonHandler {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public MultiActionHandler(MainActivity activity, TvSettings settings, String id, String pkg, int kind) {
        this.kind = kind;
        this.first = activity;
        this.second = settings;
        this.third = id;
        this.fourth = pkg;
    }

    public MultiActionHandler(MainActivity activity, TvSettings settings, AiSource source, String state) {
        this.kind = 2;
        this.first = activity;
        this.second = settings;
        this.third = source;
        this.fourth = state;
    }

    /** keyName is the key without "KEYCODE_"; a null field or value clears the binding. */
    public MultiActionHandler(String keyName, String field, String pressKind, String value) {
        this.kind = 0;
        this.first = keyName;
        this.second = field;
        this.third = pressKind;
        this.fourth = value;
    }

    @Override
    public final boolean handle(TextUpdate row) {
        MainActivity activity = (MainActivity) this.first;
        switch (this.kind) {
            case 1: {
                ArrayList hidden = new ArrayList(((TvSettings) this.second).hiddenIds);
                hidden.remove((String) this.third);
                // The hidden list reopens without the id; the grid gets the app back.
                activity.applyConfig("hidden", null, new HiddenListPayload(hidden));
                activity.reloadItems();
                return true;
            }
            default: {
                AiSource source = (AiSource) this.third;
                // A source the PC does not offer cannot be switched.
                if (!source.available) return true;
                activity.applyConfig("ai", source.name, this);
                return true;
            }
        }
    }

    @Override
    public final void handle(JSONObject cfg) throws JSONException {
        switch (this.kind) {
            case 0: {
                JSONObject keys = cfg.optJSONObject("keys");
                if (keys == null) keys = Utils.createChildObject("keys", cfg);
                String keyName = (String) this.first;
                JSONObject binding = keys.optJSONObject(keyName);
                if (binding == null) binding = Utils.createChildObject(keyName, keys);
                String field = (String) this.second;
                String value = (String) this.fourth;
                if (field == null || value == null) binding.remove((String) this.third);
                else binding.put((String) this.third, new JSONObject().put(field, value));
                return;
            }
            default: {
                AiSource source = (AiSource) this.third;
                JSONArray sources = cfg.optJSONArray("aiSources");
                for (int i = 0; sources != null && i < sources.length(); i++) {
                    JSONObject item = sources.optJSONObject(i);
                    if (item != null && source.id.equals(item.optString("id"))) {
                        item.put("enabled", !source.enabled);
                    }
                }
                return;
            }
        }
    }
}
