/*
 * Builds a focusable, scrollable list of skills from LinkService.loadSkills and marks as enabled
 * each one whose key appears in the config's "skills" object. onCreate stores the theme and
 * creates the container before populateSkills runs, because populateSkills reads both. Each row
 * gets a SkillClickListener. showSkillDialog turns a skill's description and "permissions" array
 * into a dialog message. If the activity is launched with an "id" extra that matches a loaded
 * skill, a task for that skill is posted once the list has been built.
 */
package com.dorravio.home;

import app.ui.DialogShowListener;
import app.ui.LinkService;
import app.ui.SkillClickListener;
import app.ui.SkillDialogListener;
import app.ui.TaskRunnable2;
import app.ui.ThemePalette;
import app.ui.TvSettings;
import app.ui.HomeUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lists the available skills; enabled ones are marked, and each row opens
 *  that skill's scope dialog. */
public class SkillsActivity extends Activity {
    public static final int NO_FLAGS = 0;
    /**
     * Bound to the main looper, so posted tasks run on the UI thread, where the views live.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ThemePalette theme;
    /**
     * populateSkills empties this container before refilling it, so a second call rebuilds the
     * list instead of adding duplicate rows.
     */
    public LinearLayout skillsContainer;

    public static Intent createIntent(Context context, String id){
        // CLEAR_TOP brings back an existing instance and finishes any activities above it. A null
        // id becomes "", which onCreate treats the same as having no deep link.
        return new Intent(context, SkillsActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("id", id == null ? "" : id);
    }

    /** Scope dialog for a skill: lists what its declared "permissions"
     *  allow it to do. */
    public final void showSkillDialog(JSONObject skill){
        // The message is laid out as the description, a blank line, the scopes heading, one bullet
        // per permission, a blank line, then the safety note.
        StringBuilder message = new StringBuilder(skill.optString("description"))
            .append("\n\n").append(getString(R.string.skill_dialog_scopes)).append("\n");
        JSONArray permissions = skill.optJSONArray("permissions");
        StringBuilder scopes = new StringBuilder();
        // A missing or non-array "permissions" value leaves the bullet list empty.
        for(int index = 0; permissions != null && index < permissions.length(); index++){
            int label;
            // Any unrecognised value falls to the unknown label, so each entry adds exactly one
            // bullet. For example, ["ha.read","x"] gives the ha.read label and then the unknown
            // label.
            switch(permissions.optString(index)){
                case "ha.read":
                    label = R.string.skill_scope_ha_read;
                    break;
                case "ha.control":
                    label = R.string.skill_scope_ha_control;
                    break;
                case "notify":
                    label = R.string.skill_scope_notify;
                    break;
                case "shift":
                    label = R.string.skill_scope_shift;
                    break;
                case "widgets":
                    label = R.string.skill_scope_widgets;
                    break;
                default:
                    label = R.string.skill_scope_unknown;
                    break;
            }
            scopes.append("• ").append(getString(label)).append('\n');
        }
        message.append(scopes.toString()).append("\n")
            .append(getString(R.string.skill_safety_note));
        // Cancel has no listener and only dismisses the dialog. The positive button hands this
        // activity and the skill to SkillDialogListener.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("🧩 " + skill.optString("name") + " · " + skill.optString("author"))
            .setMessage(message.toString())
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.skill_dialog_shift, new SkillDialogListener(this, skill, 0))
            .create();
        // The listener is attached before show() so that it fires for this showing.
        dialog.setOnShowListener(new DialogShowListener(this, dialog, 2));
        dialog.show();
    }

    /** Converts layout dimensions expressed as density-independent pixels. */
    public final int dp(int value){ return Math.round(value * getResources().getDisplayMetrics().density); }

    public final void populateSkills(){
        skillsContainer.removeAllViews();
        skillsContainer.addView(createTextView("🧩 " + getString(R.string.skills_title),
            30, theme.brightForeground, true));
        skillsContainer.addView(createTextView(getString(R.string.skills_explainer),
            16, theme.foreground, false));
        // optJSONObject returns null when "skills" is absent, and then no skill counts as enabled.
        // Only the presence of a key matters, not its value.
        JSONObject enabled = TvSettings.readConfigJson(this).optJSONObject("skills");
        boolean firstSkill = true;
        for(Map.Entry<String,JSONObject> entry : LinkService.loadSkills(this).entrySet()){
            JSONObject skill = entry.getValue();
            boolean isEnabled = enabled != null && enabled.has(entry.getKey());
            // For example, an enabled skill named Lights by A at version 1.2 renders as "✓ Lights
            // · A · v1.2" and then its indented description on a second line.
            String line = (isEnabled ? "✓ " : "＋ ") + skill.optString("name") + "  · "
                + skill.optString("author") + " · v" + skill.optString("version")
                + "\n    " + skill.optString("description");
            TextView skillRow = createTextView(line, 18,
                isEnabled ? theme.brightForeground : theme.foreground, false);
            skillRow.setPadding(dp(14), dp(10), dp(14), dp(10));
            // Remote navigation reaches rows through focus, so each row
            // declares its focused look explicitly.
            skillRow.setFocusable(true);
            // Unfocused rows stay transparent. A focused row gets the lighter background and a 2dp
            // accent border.
            GradientDrawable noFocus = new GradientDrawable();
            GradientDrawable focused = new GradientDrawable();
            noFocus.setColor(0);
            focused.setColor(theme.lighterBackground);
            focused.setStroke(dp(2), theme.accent);
            StateListDrawable focusStyle = new StateListDrawable();
            // A StateListDrawable uses the first state that matches, and the empty state set
            // matches everything, so it must be added last.
            focusStyle.addState(new int[]{android.R.attr.state_focused}, focused);
            focusStyle.addState(new int[]{}, noFocus);
            skillRow.setBackground(focusStyle);
            // The enabled flag is fixed when the row is built, so a row only shows a later change
            // after populateSkills runs again.
            skillRow.setOnClickListener(new SkillClickListener(this, isEnabled, skill));
            LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLayout.topMargin = dp(8);
            skillsContainer.addView(skillRow, rowLayout);
            // The first row takes initial focus so the D-pad starts on the list. With no skills,
            // nothing requests focus.
            if(firstSkill){
                skillRow.requestFocus();
                firstSkill = false;
            }
        }
    }

    /** Text helper using the app typeface. */
    public final TextView createTextView(String text, int textSize, int textColor, boolean bold){
        TextView view = new TextView(this);
        view.setText(text);
        // The single-argument setTextSize uses scaled pixels.
        view.setTextSize(textSize);
        view.setTextColor(textColor);
        view.setTypeface(HomeUtils.getAppTypeface(this), bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    @Override
    public final void onBackPressed(){ finish(); }

    @Override
    public final void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        theme = ThemePalette.current();
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(theme.background);
        skillsContainer = new LinearLayout(this);
        skillsContainer.setOrientation(LinearLayout.VERTICAL);
        skillsContainer.setPadding(dp(48), dp(32), dp(48), dp(32));
        scroll.addView(skillsContainer);
        setContentView(scroll);
        // Must come after theme and skillsContainer are assigned.
        populateSkills();
        // Opened with a skill id: handle that skill right after the list is built.
        String deepLinkSkill = getIntent().getStringExtra("id");
        // Skills are loaded again here. An absent, empty or unknown id gives null, and nothing is
        // posted.
        final JSONObject deepLink = deepLinkSkill == null || deepLinkSkill.isEmpty()
            ? null : LinkService.loadSkills(this).get(deepLinkSkill);
        // Posting defers the task until after onCreate returns, so it runs once the list exists.
        if(deepLink != null) mainHandler.post(new TaskRunnable2(22, this, deepLink));
    }

}
