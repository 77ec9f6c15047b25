/*
 * A menu action that either flips one boolean preference and then posts a follow-up task to the
 * activity's handler, or opens a voice picker, chosen by kind. Kinds 0, 1 and 2 toggle "enabled",
 * "speak" and "xai_on", read with defaults false, true and false. Any other kind lists the
 * comma-separated "xai_voices" string in a dialog. Every branch returns false.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.dorravio.home.MainActivity;

public final class SettingsToggleHandler implements ActionHandler {
    public final int kind;
    public final MainActivity activity;
    public final SharedPreferences prefs;

    public SettingsToggleHandler(MainActivity mainActivity, SharedPreferences sharedPreferences, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.prefs = sharedPreferences;
    }

    @Override // app.ui.ActionHandler
    public final boolean handle(TextUpdate textUpdate) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a later read of these prefs already sees the flipped value.
                this.prefs.edit().putBoolean("enabled", !this.prefs.getBoolean("enabled", false)).apply();
                mainActivity.handler.post(new MenuActionRunnable(mainActivity, 10));
                return false;
            case 1:
                MainActivity mainActivity2 = this.activity;
                this.prefs.edit().putBoolean("speak", !this.prefs.getBoolean("speak", true)).apply();
                mainActivity2.handler.post(new MainActionRunner(mainActivity2, 9));
                return false;
            case 2:
                MainActivity mainActivity3 = this.activity;
                this.prefs.edit().putBoolean("xai_on", !this.prefs.getBoolean("xai_on", false)).apply();
                mainActivity3.handler.post(new MenuActionRunnable(mainActivity3, 18));
                return false;
            default:
                MainActivity mainActivity4 = this.activity;
                // An empty stored string splits into one empty entry; the chosen entry is handled
                // by DialogClickListener3, which is given the same array and prefs.
                final String[] strArrSplit = this.prefs.getString("xai_voices", "eve").split(",");
                new AlertDialog.Builder(mainActivity4).setTitle("Grok voice (Test refreshes the list)").setItems(strArrSplit, new DialogClickListener3(mainActivity4, strArrSplit, this.prefs, 0)).setNegativeButton(android.R.string.cancel, null).show();
                return false;
        }
    }
}
