/*
 * Turns a text update into a config change. Kind 0 targets the "widgets" section with handler mode
 * 1; every other kind targets "pulse-panels" with mode 2. Both modes pass the id, value and flag,
 * and report the update as handled.
 */
package app.ui;

import com.dorravio.home.MainActivity;

public final class PanelOpener implements ActionHandler {
    public final MainActivity activity;
    public final String id;
    public final String value;
    public final boolean enabled;
    public final int kind;

    /**
     * `pane` becomes `kind`, so any value other than 0 selects "pulse-panels".
     */
    public PanelOpener(MainActivity activity, String id, String value, boolean toggle, int pane) {
        this.kind = pane;
        this.activity = activity;
        this.id = id;
        this.value = value;
        this.enabled = toggle;
    }

    @Override
    public final boolean handle(TextUpdate update) {
        String id = this.id;
        boolean enabled = this.enabled;
        String value = this.value;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                mainActivity.applyConfig("widgets", id, new PendingApprovalHandler(value, enabled, 1));
                return true;
            default:
                mainActivity.applyConfig("pulse-panels", id, new PendingApprovalHandler(value, enabled, 2));
                return true;
        }
    }
}
