/*
 * Handles a dialog click, with the meaning chosen by kind and the three Object fields cast
 * differently for each kind. Kind 0 stores a chosen voice id in the preferences and reopens a
 * menu. Kind 1 adds a named endpoint taken from two text fields. Kind 2 renames a workspace entry.
 * Any other kind maps the clicked item index to a radio player command. Callers must pass the
 * types that their kind casts to, or onClick throws ClassCastException.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.dorravio.home.MainActivity;
import com.dorravio.home.RadioActivity;
import com.dorravio.home.RadioPlayer;

public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    public final Object target;
    public final Object payload;
    public final Object extra;
    public final int kind;

    public DialogClickListener3(Object target, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        boolean unchanged;
        Object target = this.target;
        Object extra = this.extra;
        Object payload = this.payload;
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                SharedPreferences prefs = (SharedPreferences) extra;
                String[] voices = (String[]) payload;
                // Only ids that pass the check are saved, but the menu is reopened either way, so
                // an invalid pick leaves the stored voice unchanged.
                if (TvHelpers.isValidVoiceId(voices[which])) {
                    prefs.edit().putString("xai_voice", voices[which]).apply();
                }
                activity.showMenu("grok-bot", "    Voce");
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                String name = ((EditText) payload).getText().toString().trim();
                String endpoint = ((EditText) extra).getText().toString().trim();
                if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
                    endpoint = "https://" + endpoint;
                }
                // An empty name, or an endpoint shorter than 12 characters after the prefix is
                // added, saves nothing. Otherwise the settings are updated first, and the item
                // list and status are then redrawn from them.
                if (!name.isEmpty() && endpoint.length() >= 12) {
                    SettingConsumer setting = new SettingConsumer(name, endpoint);
                    activity.cachedSettings = TvSettings.update(activity, new ReloadTask(2, activity, setting));
                    activity.reloadItems();
                    activity.refreshStatus();
                    return;
                }
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                String safeName = TvSettings.cleanLabel(((EditText) payload).getText().toString());
                String before = (String) extra;
                // A blank cleaned name, or one equal to the old name, counts as unchanged, and in
                // that case the old name is what gets persisted.
                if (safeName.isEmpty() || safeName.equals(before)) {
                    unchanged = true;
                } else {
                    unchanged = false;
                }
                String toPersist = unchanged ? before : safeName;
                activity.applyConfig("workspaces", toPersist, new JsonUpdater(before, safeName, unchanged));
                return;
            }
            default: {
                RadioPlayer player = (RadioPlayer) payload;
                Activity activity = (Activity) extra;
                switch (which) {
                    case 0:
                        // Item 0 starts playback when no current item was given, and toggles play
                        // and pause when one was.
                        if ((PlaybackItem) target == null) {
                            player.playOrResume();
                            break;
                        } else {
                            player.togglePlayPause();
                            break;
                        }
                    case 1:
                        player.skip(1, true);
                        break;
                    case 2:
                        player.skip(-1, true);
                        break;
                    case 3:
                        // Volume is stored as a fraction, so it is scaled to percent before the
                        // step of 10. For example, 0.45 becomes 45 and is set to 35.
                        player.setVolume(Math.round(player.volume * 100.0f) - 10);
                        break;
                    case 4:
                        player.setVolume(Math.round(player.volume * 100.0f) + 10);
                        break;
                    case 5:
                        player.cycleSleepTimer();
                        break;
                    // Items 6 and above open another screen and return early, skipping the delayed
                    // refresh below.
                    case 6:
                        OmarchyUtils.showRadioPicker(activity);
                        return;
                    default:
                        activity.startActivity(new Intent(activity, RadioActivity.class));
                        return;
                }
                // Items 0 to 5 end here. The refresh runs 250 ms later through the decor view's
                // message queue.
                activity.getWindow().getDecorView().postDelayed(new ActivityRefresher(activity, 0), 250L);
                return;
            }
        }
    }
}
