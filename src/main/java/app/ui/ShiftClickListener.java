/*
 * Handles two shift screen buttons: mode 0 opens LiveActivity with its replay intent, and any
 * other mode asks for confirmation before a resync.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import com.dorravio.home.LiveActivity;
import com.dorravio.home.R;
import com.dorravio.home.ShiftActivity;

public final class ShiftClickListener implements View.OnClickListener {
    public final int mode;
    public final ShiftActivity activity;

    @Override
    public final void onClick(View view) {
        ShiftActivity instance = this.activity;
        switch (this.mode) {
            case 0:
                // The replay screen starts on top of this activity; nothing here finishes this
                // one.
                instance.startActivity(LiveActivity.replayIntent(instance, true));
                return;
            default:
                // Cancel only closes the dialog. Only OK runs the DialogClickListener action built with
                // this activity.
                new AlertDialog.Builder(instance).setTitle(R.string.shift_resync).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogClickListener(1, instance)).show();
                return;
        }
    }

    public ShiftClickListener(ShiftActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
