/*
 * Shows a confirmation dialog that lists a scene's steps, each numbered. createIntent packs the
 * id, sender, name, JSON steps and a calendar flag into extras, and onCreate reads them back. The
 * dialog's cancel and confirm buttons go to SceneClickListener with codes 0 and 1, and dismissing
 * the dialog goes to SceneCancelListener, all with the same id.
 */
package com.dorravio.home;

import app.ui.SceneClickListener;
import app.ui.SceneCancelListener;
import app.ui.DialogShowListener;

import app.web.Debates;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The approval dialog for a scene's steps.
 */
public class SceneActivity extends Activity {

    // Read by the helpers before they touch the activity; holds no setting.
    public static final int defaultValue = 0;

    public final android.os.Handler handler =
            new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * The calendar flag is stored under the "save" key, which onCreate reads back, and steps must
     * be a JSON array string; NEW_TASK lets callers start it from a non-activity context.
     */
    public static android.content.Intent createIntent(android.content.Context context, String id, String from,
                                               String name, String steps, boolean calendar) {
        return new android.content.Intent(context, SceneActivity.class)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("id", id)
                .putExtra("from", from)
                .putExtra("name", name)
                .putExtra("steps", steps)
                .putExtra("save", calendar);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.content.Intent in = getIntent();
        final String id = in.getStringExtra("id");
        String sceneName = in.getStringExtra("name");
        boolean calendar = in.getBooleanExtra("save", false);

        StringBuilder body = new StringBuilder();
        try {
            // Any exception while parsing or describing steps closes the activity without a
            // dialog; two steps render as "1. …" and "2. …" on separate lines.
            JSONArray steps = new JSONArray(in.getStringExtra("steps"));
            for (int i = 0; i < steps.length(); i++) {
                JSONObject s = steps.getJSONObject(i);
                body.append(i + 1).append(". ").append(Debates.describeStep(s)).append('\n');
            }
        } catch (Exception e) {
            finish();
            return;
        }

        // The title falls back to scene_title when the name is null or empty, and the calendar
        // flag switches both the message and the confirm label.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("🎬 " + in.getStringExtra("from") + ": "
                        + (sceneName != null && !sceneName.isEmpty() ? sceneName : getString(R.string.scene_title)))
                .setMessage((calendar ? getString(R.string.calendar_message) : getString(R.string.scene_message))
                        + "\n\n" + body)
                .setNegativeButton(android.R.string.cancel, new SceneClickListener(this, id, 0))
                .setPositiveButton(calendar ? R.string.reminder_confirm : R.string.scene_confirm,
                        new SceneClickListener(this, id, 1))
                .setOnCancelListener(new SceneCancelListener(this, id))
                .create();
        dialog.setOnShowListener(new DialogShowListener(this, dialog, 0));
        dialog.show();
    }
}
