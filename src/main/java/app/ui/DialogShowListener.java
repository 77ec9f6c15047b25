/*
 * Handles the show event of a confirm dialog for three screens: scene, shift and skills. On show,
 * it turns off the positive button, moves focus to the negative one and asks the screen's handler
 * to run a ButtonEnabler after 1500 ms. The kind given to the constructor must match the class of
 * the activity passed in, or the cast in onShow throws ClassCastException.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.dorravio.home.SceneActivity;
import com.dorravio.home.ShiftActivity;
import com.dorravio.home.SkillsActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    /**
     * 0 means the activity is a SceneActivity, 1 a ShiftActivity, and any other value a
     * SkillsActivity.
     */
    public final int kind;
    public final Activity activity;
    public final AlertDialog dialog;

    public DialogShowListener(Activity activity, AlertDialog alertdialog, int i) {
        kind = i;
        this.activity = activity;
        dialog = alertdialog;
    }

    // Keeps the positive button disabled briefly and focuses the negative one
    @Override
    public final void onShow(DialogInterface dialoginterface) {
        AlertDialog alertDialog = dialog;
        Activity activityObj = activity;
        switch (kind) {
            case 0: {
                int i = SceneActivity.defaultValue;
                SceneActivity sceneObj = (SceneActivity)activityObj;
                // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE. Both buttons
                // must already exist, which holds once the dialog is shown.
                View cancelBtn = alertDialog.getButton(-2);
                Button runBtn = alertDialog.getButton(-1);
                runBtn.setEnabled(false);
                cancelBtn.requestFocus();
                // The 1500 ms delay goes through the activity's own handler. A quick press on
                // select right after the dialog opens lands on Cancel, not on Run.
                sceneObj.handler.postDelayed(new ButtonEnabler(runBtn, 0), 1500L);
                return;
            }
            case 1: {
                int j = ShiftActivity.defaultValue;
                ShiftActivity shiftObj = (ShiftActivity)activityObj;
                View cancelBtn = alertDialog.getButton(-2);
                Button okBtn = alertDialog.getButton(-1);
                okBtn.setEnabled(false);
                cancelBtn.requestFocus();
                // Same pattern as the scene case; the ButtonEnabler kind of 1 matches this screen.
                shiftObj.handler.postDelayed(new ButtonEnabler(okBtn, 1), 1500L);
                return;
            }
            default: {
                int k = SkillsActivity.NO_FLAGS;
                SkillsActivity skillsObj = (SkillsActivity)activityObj;
                View cancelBtn = alertDialog.getButton(-2);
                Button saveBtn = alertDialog.getButton(-1);
                saveBtn.setEnabled(false);
                cancelBtn.requestFocus();
                // The skills screen keeps its handler in mainHandler rather than handler.
                skillsObj.mainHandler.postDelayed(new ButtonEnabler(saveBtn, 2), 1500L);
                return;
            }
        }
    }
}
