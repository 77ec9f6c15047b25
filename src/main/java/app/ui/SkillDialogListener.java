/*
 * Handles a button in a skill dialog. Mode 0 sends a JsonPatch of type 2 for the skill through
 * LinkService.notifyWidgetsChanged, then toasts a check mark with its name or a cross with the
 * error message. Any other mode sends type 3 and ignores failures. Both then call populateSkills
 * so the list is rebuilt.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import com.dorravio.home.SkillsActivity;

import org.json.JSONObject;

/** Button clicks for the skill dialogs. */
public final class SkillDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SkillsActivity activity;
    public final JSONObject skill;

    public SkillDialogListener(SkillsActivity activity, JSONObject skill, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.skill = skill;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        SkillsActivity activity = this.activity;
        JSONObject s = this.skill;
        switch (mode) {
        case 0:
            try {
                LinkService.notifyWidgetsChanged(activity, new JsonPatch(2, s));
                Toast.makeText(activity, "\u2713 " + s.optString("name"),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(activity, "\u2717 " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
            activity.populateSkills();
            break;
        default:
            // Failures are swallowed with no toast, and the list refresh still runs.
            try { LinkService.notifyWidgetsChanged(activity, new JsonPatch(3, s)); } catch (Exception ignored) {}
            activity.populateSkills();
        }
    }
}
