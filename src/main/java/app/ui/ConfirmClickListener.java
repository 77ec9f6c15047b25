/*
 * Runs an HaClient-backed action on click, optionally behind a confirmation dialog. The work is
 * wrapped in one MultiTask built from the activity, label view, key, palette and client. The
 * options object decides whether that task runs at once or only after the user presses OK.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import app.homeassistant.HaClient;
import com.dorravio.home.R;

import org.json.JSONObject;

public final class ConfirmClickListener implements View.OnClickListener {
    public final Activity context;
    public final TextView messageView;
    public final String key;
    public final ThemePalette client;
    public final HaClient callback;
    public final JSONObject options;

    public ConfirmClickListener(Activity reference, TextView textView, String str, ThemePalette themePalette, HaClient haClient, JSONObject jSONObject) {
        this.context = reference;
        this.messageView = textView;
        this.key = str;
        this.client = themePalette;
        this.callback = haClient;
        this.options = jSONObject;
    }

    @Override
    public final void onClick(View view) {
        ThemePalette themePalette = this.client;
        HaClient haClient = this.callback;
        Activity activity = this.context;
        TextView view2 = this.messageView;
        String key = this.key;
        MultiTask runnable = new MultiTask(activity, view2, key, themePalette, haClient);
        // optBoolean yields false when "confirm" is missing, so by default the task runs straight
        // away without a dialog.
        if (!this.options.optBoolean("confirm")) {
            runnable.run();
            return;
        }
        // The dialog quotes the label's current text, trimmed. OK runs the same MultiTask through
        // DialogClickListener, and Cancel just closes the dialog.
        String message = activity.getString(R.string.ha_confirm_body, view2.getText().toString().trim());
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(0, runnable))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
