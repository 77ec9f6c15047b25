/*
 * Defers a text update to one of two actions fixed by the constructor. Mode 0 applies a "widgets"
 * config change through a JsonUpdater and reports the update as handled. Mode 1 posts an
 * AccessTokenTask to the activity's handler and reports false.
 */
package app.ui;

import android.content.Context;

import com.dorravio.home.MainActivity;

public final class ConfigAction implements ActionHandler {
    public final MainActivity activity;
    public final String key;
    /**
     * Holds TvSettings in mode 0 and a Context in mode 1; handle casts it back according to
     * `kind`.
     */
    public final Object extra;
    public final boolean enabled;
    public final String value;
    public final int kind;

    public ConfigAction(MainActivity activity, String key, String value, boolean enabled, TvSettings settings) {
        this.kind = 0;
        this.activity = activity;
        this.key = key;
        this.value = value;
        this.enabled = enabled;
        this.extra = settings;
    }

    public ConfigAction(Context context, MainActivity activity, String key, String value, boolean enabled) {
        this.kind = 1;
        this.activity = activity;
        this.key = key;
        this.extra = context;
        this.enabled = enabled;
        this.value = value;
    }

    @Override
    public final boolean handle(TextUpdate update) {
        Object extra = this.extra;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                String value = this.value;
                boolean enabled = this.enabled;
                TvSettings tvSettings = (TvSettings) extra;
                JsonUpdater jsonUpdater = new JsonUpdater(value, enabled, tvSettings);
                mainActivity.applyConfig("widgets", this.key, jsonUpdater);
                return true;
            default:
                MainActivity homeActivity = this.activity;
                // The task is posted, not run inline, so it executes later on the activity's
                // handler thread.
                homeActivity.handler.post(new AccessTokenTask((Context) extra, homeActivity, this.key, this.value, this.enabled));
                return false;
        }
    }
}
