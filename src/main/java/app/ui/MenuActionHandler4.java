/*
 * A menu action that runs one of three MainActivity operations, chosen by kind and fed by the
 * stored position and value. Kind 0 returns true from handle, and every other kind returns false.
 */
package app.ui;

import com.dorravio.home.MainActivity;

public final class MenuActionHandler4 implements ActionHandler {
    public final int kind;
    public final MainActivity activity;
    public final int position;
    public final String value;

    /**
     * This constructor always sets kind 2, so it always builds the default branch; the
     * four-argument constructor takes the kind explicitly.
     */
    public MenuActionHandler4(int i, MainActivity mainActivity, String str) {
        this.kind = 2;
        this.activity = mainActivity;
        this.position = i;
        this.value = str;
    }

    @Override // app.ui.ActionHandler
    public final boolean handle(TextUpdate menuItem) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                // Kind 0 applies the value under the "wallpaper" key, with a SettingWriter built
                // from the position.
                mainActivity.applyConfig("wallpaper", this.value, new SettingWriter(this.position, 1));
                return true;
            case 1:
                MainActivity mainActivity2 = this.activity;
                // Kind 1 updates the settings, reloads the cached copy and the items, then posts a
                // task for the position to the recycler view, so it runs on a later pass of the
                // main loop than the reload.
                TvSettings.update(mainActivity2, new AppActionHandler(7, mainActivity2, this.value));
                mainActivity2.cachedSettings = TvSettings.loadCached(mainActivity2);
                mainActivity2.reloadItems();
                int i3 = this.position;
                mainActivity2.recyclerView.post(new MainActivityTask(mainActivity2, i3, 4));
                return false;
            // Every kind other than 0 and 1 sends the value as an "action" remote key for the
            // position.
            default:
                MainActivity mainActivity3 = this.activity;
                mainActivity3.sendRemoteKey("action", this.position, this.value);
                return false;
        }
    }

    public MenuActionHandler4(MainActivity mainActivity, String str, int i, int i2) {
        this.kind = i2;
        this.activity = mainActivity;
        this.value = str;
        this.position = i;
    }
}
