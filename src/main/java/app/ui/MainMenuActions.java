/*
 * Dispatches a menu row tap by an action id fixed at construction. Each id either opens a submenu
 * through showMenu, launches an activity through launchOrToast, opens a config editor through
 * applyConfig, shows a dialog, flips a stored setting, or posts a MenuActionRunnable,
 * MainActionRunner or CommandRunnable2 onto the activity's handler. The boolean returned is chosen
 * per id, and any id outside 0..28 falls to the default branch. All of the work goes through the
 * MainActivity passed in, whose builders, dialogs and handler supply the content.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import app.decoder.SettingsMigrator;
import app.web.TextUtil;

import com.dorravio.home.AgentActivity;
import com.dorravio.home.AskActivity;
import com.dorravio.home.GrokbotDirectActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.R;
import com.dorravio.home.RadioActivity;
import com.dorravio.home.RadioPlayer;
import com.dorravio.home.ScreensaverPreviewActivity;

import org.json.JSONObject;

public final class MainMenuActions implements ActionHandler {
    /**
     * Fixed per instance; selects the switch branch taken in handle.
     */
    public final int actionId;
    public final MainActivity activity;
    public MainMenuActions(MainActivity activity, int actionId) { this.actionId = actionId; this.activity = activity; }

    @Override
    public final boolean handle(TextUpdate row) {
        MainActivity activity = this.activity;
        switch (actionId) {
        case 0:
            activity.showMenu(activity.buildPluginsMenu()); return true;
        case 1:
            activity.launchOrToast(new Intent(activity, AskActivity.class));
            return false;
        case 2:
            activity.showMenu(activity.buildMainMenu()); return true;
        case 3:
            activity.showMenu(activity.buildDisplayMenu()); return true;
        case 4:
            activity.showMenu(activity.buildMenu()); return true;
        case 5:
            activity.showMenu(activity.buildServicesMenu()); return true;
        case 6: {
            // Radiomarchy gets its radio player; any other screensaver art opens the preview.
            if ("radiomarchy".equals(TvSettings.loadCached(activity).screensaverArt)) {
                RadioActivity.launch(activity, true);
            } else {
                activity.launchOrToast(new Intent(activity, ScreensaverPreviewActivity.class));
            }
            return false;
        }
        case 7:
            activity.launchOrToast(new Intent("android.settings.DREAM_SETTINGS")); return false;
        case 8:
            activity.showMenu(activity.buildWallpaperMenu()); return false;
        case 9:
            activity.applyConfig("workspaces", activity.getString(R.string.ws_editor_title),
                    new SettingsMigrator(10));
            return false;
        case 10: {
            // Cycle auto → on → off.
            String cur = RadioPlayer.getAnimatedSetting(activity);
            // e.g. "auto" becomes "on", "on" becomes "off", and "off" or any unknown or null value
            // becomes "auto".
            String next = "auto".equals(cur) ? "on"
                    : "on".equals(cur) ? "off"
                    : "auto";
            RadioPlayer.setAnimatedSetting(activity, next);
            return true;
        }
        case 11:
            activity.applyConfig("wallpaper", activity.getString(R.string.wallpaper_title),
                    new SettingsMigrator(11));
            return true;
        case 12:
            // Posted to the handler, so it runs after this tap has been handled; the runnable's
            // mode differs from this action id.
            activity.handler.post(new MenuActionRunnable(activity, 13)); return false;
        case 13: {
            // Toggle the office flag and the "Office" launcher alias, then relabel the row.
            boolean on = !activity.getSharedPreferences("office", 0).getBoolean("enabled", false);
            activity.getSharedPreferences("office", 0).edit().putBoolean("enabled", on).apply();
            // A failure to switch the launcher alias is swallowed, so the flag and the row label
            // still change even if the alias does not.
            try { activity.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(activity, "com.dorravio.home.OfficeLauncher"),
                    on ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    android.content.pm.PackageManager.DONT_KILL_APP); }
            catch (Exception ignored) {}
            // The row now offers the opposite action: disable while on, enable while off.
            row.setText(activity.getString(on ? R.string.office_menu_disable :
                    R.string.office_menu_enable));
            return true;
        }
        case 14:
            activity.handler.post(new MenuActionRunnable(activity, 26)); return false;
        case 15:
            activity.handler.post(new MainActionRunner(activity, 11)); return false;
        case 16:
            activity.showGrokCredentialDialog(false); return false;
        case 17:
            activity.showGrokCredentialDialog(true); return false;
        case 18:
            activity.showReplyServerDialog(false); return false;
        case 19:
            activity.showReplyServerDialog(true); return false;
        case 20: {
            // xAI API key: stored in app-private prefs.
            final SharedPreferences gprefs = activity.getSharedPreferences("grokbot_direct", 0);
                // Password input keeps the key masked while typed; OK hands the field and the
                // prefs to DialogClickListener4 in mode 0, and cancel does nothing.
                final EditText xk = new EditText(activity);
                xk.setSingleLine(true);
                xk.setHint("xai-…");
                xk.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                new AlertDialog.Builder(activity).setTitle("xAI API key").setView(xk)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener4(activity, xk, gprefs, 0))
                        .setNegativeButton(android.R.string.cancel, null).show();
            return false;
        }
        case 21:
            // Launches the direct activity with a boolean test flag; action 22 passes a fixed
            // prompt as the "q" extra instead.
            activity.launchOrToast(new Intent(activity, GrokbotDirectActivity.class)
                    .putExtra("xai_test", true));
            return false;
        case 22:
            activity.launchOrToast(new Intent(activity, GrokbotDirectActivity.class)
                    .putExtra("q", "Hi! Reply with one short sentence."));
            return false;
        case 23:
            activity.launchOrToast(new Intent(activity, AgentActivity.class)); return false;
        case 24:
            activity.applyConfig("grok-bot", activity.getString(R.string.grokbot_title), new SettingsMigrator(12));
            return true;
        case 25: {
            // Open the web settings on the LAN address with a pairing code, if enabled.
            String ip = LinkService.getLanAddress();
            String code = LinkService.newPairingPin();
            JSONObject cfg = TvSettings.readConfigJson(activity);
            JSONObject linkCfg = cfg.optJSONObject("link");
            boolean enabled = linkCfg != null && linkCfg.optBoolean("webSettings");
            if (!enabled || ip == null || code == null) {
                Toast.makeText(activity, activity.getString(R.string.remote_hint), Toast.LENGTH_LONG).show();
                return true;
            }
            // The URL opens the talk tab with the pin as the code parameter and goes to
            // CommandRunnable2 in mode 4 on the handler.
            String url = "http://" + ip + ":" + TextUtil.PORT + "/settings/?tab=talk&code=" + code;
            activity.handler.post(new CommandRunnable2(4, activity, url));
            return false;
        }
        case 26:
            activity.showMenu(activity.buildSettingsMenu()); return true;
        case 27:
            activity.handler.post(new MenuActionRunnable(activity, 16)); return false;
        case 28:
            activity.handler.post(new MenuActionRunnable(activity, 29)); return false;
        default:
            // Every id not matched above posts MenuActionRunnable mode 28.
            activity.handler.post(new MenuActionRunnable(activity, 28)); return false;
        }
    }
}
