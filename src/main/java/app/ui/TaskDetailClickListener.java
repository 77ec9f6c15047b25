/*
 * Opens the details of a task JSON entry on the shift screen. In mode 0 a pending task gets an
 * approval dialog and a task in any other state gets a plain detail view. Any other mode shows the
 * task's text and detail fields.
 */
package app.ui;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorravio.home.R;
import com.dorravio.home.ShiftActivity;

import org.json.JSONObject;

public final class TaskDetailClickListener implements View.OnClickListener {
    public final int mode;
    public final JSONObject task;
    public final ShiftActivity activity;

    @Override
    public final void onClick(View view) {
        JSONObject task = this.task;
        ShiftActivity instance = this.activity;
        switch (this.mode) {
            case 0:
                // optString with a fallback uses the state when detail is missing, so a task in
                // state done with no detail shows done.
                if (!"pending".equals(task.optString("state"))) {
                    instance.showDetail(task.optString("title"), task.optString("detail", task.optString("state")));
                } else {
                    // The warning prefix and its blank line appear only when the task has a risk
                    // key.
                    String riskNote = task.has("risk") ? "\u26a0 " + task.optString("risk") + "\n\n" : "";
                    TextView label = instance.label(riskNote + task.optString("detail", ""), 15, instance.t.foreground, false);
                    label.setTypeface(Typeface.MONOSPACE);
                    label.setPadding(instance.dp(20), instance.dp(12), instance.dp(20), instance.dp(12));
                    ScrollView scrollView = new ScrollView(instance);
                    scrollView.addView(label);
                    String id = task.optString("id");
                    // Both buttons carry the same task id, so the decision sent depends only on
                    // which button is tapped.
                    AlertDialog dialog = new AlertDialog.Builder(instance).setTitle(task.optString("agent") + ": " + task.optString("title")).setView(scrollView).setNegativeButton(R.string.shift_deny, new ShiftDialogClickListener(instance, id, 0)).setPositiveButton(R.string.shift_approve, new ShiftDialogClickListener(instance, id, 1)).create();
                    dialog.setOnShowListener(new DialogShowListener(instance, dialog, 1));
                    dialog.show();
                }
                break;
            default:
                instance.showDetail(task.optString("text"), task.optString("detail"));
                break;
        }
    }

    public TaskDetailClickListener(ShiftActivity activity, JSONObject task, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.task = task;
    }
}
