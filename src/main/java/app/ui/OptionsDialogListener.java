/*
 * Dialog click handler whose action is fixed at construction by which, not by the clicked choice.
 * A which of 0 opens WebAppActivity with a fixed url and name through launchOrToast. Any other
 * value clears the omarchy_lights shared preferences and then calls dismissAndRun with null.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.dorravio.home.MainActivity;
import com.dorravio.home.WebAppActivity;

public final class OptionsDialogListener implements DialogInterface.OnClickListener {
    public final int which;
    public final MainActivity activity;

    public OptionsDialogListener(MainActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int choice) {
        MainActivity activity = this.activity;
        switch (which) {
            case 0:
                activity.launchOrToast(new Intent(activity, WebAppActivity.class)
                        .putExtra("url", "https://grok.com")
                        .putExtra("name", "Grok Bot"));
                return;
            default:
                // apply() writes the cleared preferences asynchronously, so dismissAndRun runs
                // without waiting for the disk write.
                activity.getApplicationContext().getSharedPreferences("omarchy_lights", 0).edit().clear().apply();
                activity.dismissAndRun(null);
                return;
        }
    }
}
