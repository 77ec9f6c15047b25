/*
 * Sends an approve or deny decision for one task id when a dialog button is tapped, whatever the
 * button index i. Mode 0 sends false and any other mode sends true; TaskDetailClickListener binds
 * mode 0 to Deny and mode 1 to Approve.
 */
package app.ui;

import android.content.DialogInterface;

import com.dorravio.home.ShiftActivity;

public final class ShiftDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final String id;
    public final ShiftActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String id = this.id;
        ShiftActivity instance = this.activity;
        switch (this.mode) {
            case 0:
                instance.sendDecision(id, false);
                break;
            default:
                instance.sendDecision(id, true);
                break;
        }
    }

    public ShiftDialogClickListener(ShiftActivity activity, String id, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.id = id;
    }
}
