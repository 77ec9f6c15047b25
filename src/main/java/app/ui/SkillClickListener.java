package app.ui;

import android.app.AlertDialog;
import android.view.View;

import com.dorravio.home.R;
import com.dorravio.home.SkillsActivity;

import org.json.JSONObject;

/** Tapping a skill asks for confirmation first when {@code confirm} is set. */
public final class SkillClickListener implements View.OnClickListener {
    public final SkillsActivity activity;
    public final boolean confirm;
    public final JSONObject skill;
    public SkillClickListener(SkillsActivity activity, boolean confirm, JSONObject skill) { this.activity = activity; this.confirm = confirm; this.skill = skill; }

    @Override
    public final void onClick(View r) {
        SkillsActivity activity = this.activity;
        boolean confirm = this.confirm;
        JSONObject skill = this.skill;
        // With confirm set, the skill is removed only from the positive button, through
        // SkillDialogListener mode 1. Otherwise the skill dialog opens directly.
        if (confirm) {
            new AlertDialog.Builder(activity)
                    .setTitle("\uD83E\uDDE9 " + skill.optString("name"))
                    .setMessage(R.string.skills_confirm_msg)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.skills_confirm_run, new SkillDialogListener(activity, skill, 1))
                    .show();
        } else {
            activity.showSkillDialog(skill);
        }
    }
}
