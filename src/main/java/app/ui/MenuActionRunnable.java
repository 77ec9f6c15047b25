/*
 * Runs one main-menu action against a MainActivity, with action choosing the case when run() is
 * called, so any menu entry or timer can post it as a Runnable. Most cases call a MainActivity
 * method or start another activity. Three cases build an input dialog and hand its EditText fields
 * to a click listener on OK, while Cancel only closes the dialog. Case 2 is the idle check, and it
 * either starts the preview or restarts the idle timer. Both fields are final, so an instance
 * always repeats the same action.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.decoder.SettingsMigrator;

import com.dorravio.home.AskActivity;
import com.dorravio.home.GuideActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.OfficeActivity;
import com.dorravio.home.QrActivity;
import com.dorravio.home.R;
import com.dorravio.home.RadioActivity;
import com.dorravio.home.ScreensaverPreviewActivity;
import com.dorravio.home.ShiftActivity;
import com.dorravio.home.SkillsActivity;
import com.dorravio.home.TeletextActivity;

/** Main-menu actions on MainActivity, selected by index. */
public final class MenuActionRunnable implements Runnable {

    /**
     * Indexes 0 to 28 and 30 select a case. Any other value, including negatives, opens Teletext.
     */
    public final int action;
    public final MainActivity activity;

    public MenuActionRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity act = activity;
        switch (action) {
            case 0:
                // While the menu is rebuilt in place, its id is left in place.
                if (!act.reopeningMenu)
                    act.currentMenuId = null;
                break;
            case 1:
                act.showDialog();
                break;
            case 2:
                // The preview starts only when idle: no popup showing, the window focused, no tile
                // being moved (movingIndex < 0) and no launcher view. Otherwise the idle timer
                // restarts. With autoRefresh off, nothing happens.
                if (act.autoRefresh) {
                    ContextMenuPopup mPop = act.menuPopup;
                    if ((mPop != null && mPop.popup.isShowing())
                            || !act.hasWindowFocus() || act.movingIndex >= 0
                            || act.launcherView != null) {
                        // Not idle yet: try again after another full wait
                        act.resetIdleTimer();
                    } else {
                        act.startPreview();
                    }
                }
                break;
            case 3:
                // The agents view is refreshed only when findAgentsView returns one, binding it to
                // the cached TvSettings. With no such view the case does nothing.
                View fail = act.findAgentsView();
                if (fail != null)
                    act.bindAgentsView(fail, TvSettings.loadCached(act));
                break;
            case 4:
                // Cases 4, 10 and 18 all open the grok-bot menu and differ only in the second
                // argument. Case 5 passes null for both arguments.
                act.showMenu("grok-bot", null);
                break;
            case 5:
                act.showMenu(null, null);
                break;
            case 6:
                // With true, the whole task goes to the background even if this activity is not
                // the task root. The activity is not finished.
                act.moveTaskToBack(true);
                break;
            case 7:
                act.handleMenuEntry();
                break;
            case 8:
                act.showNameDialog(true);
                break;
            case 9:
                // The QR page gets the about URL and title from resources plus the skills readme
                // URL. The final false is passed through as given.
                act.startActivity(QrActivity.createIntent(act,
                        act.getString(R.string.about_url),
                        OmarchyUtils.skillsReadmeUrl(act),
                        act.getString(R.string.about_title), false));
                break;
            case 10:
                act.showMenu("grok-bot", "Grok Bot diretto (senza PC)");
                break;
            case 11:
                // The tunnel name is kept in the private preferences file dorravio under
                // wg_tunnel, and wg0 is shown when nothing is saved. On OK, the field and the
                // preferences go to DialogClickListener4 with kind 1.
                SharedPreferences wg = act.getSharedPreferences("dorravio", Context.MODE_PRIVATE);
                EditText wgName = new EditText(act);
                wgName.setSingleLine(true);
                wgName.setText(wg.getString("wg_tunnel", "wg0"));
                new AlertDialog.Builder(act)
                    .setTitle("WireGuard tunnel name")
                    .setView(wgName)
                    .setPositiveButton(android.R.string.ok, new DialogClickListener4(act, wgName, wg, 1))
                    .setNegativeButton(android.R.string.cancel, null).show();
                break;
            case 12:
                act.showInputSourceMenu();
                break;
            case 13:
                act.openChat(false);
                break;
            case 14:
                LinearLayout remote = new LinearLayout(act);
                remote.setOrientation(LinearLayout.VERTICAL);
                // Padding is 16 scaled by screen density, so at density 2.0 it is 32 pixels on the
                // left, top and right and none at the bottom.
                int pad = (int) (act.density * 16);
                remote.setPadding(pad, pad, pad, 0);
                EditText remoteUrl = new EditText(act);
                String saved = TvSettings.loadCached(act).remotePaneUrl;
                remoteUrl.setHint(R.string.remote_pane_hint);
                remoteUrl.setText(saved.isEmpty() ? "http://" : saved);
                remoteUrl.setSingleLine(true);
                // The URI variation asks for a URL-oriented keyboard on a single text line.
                remoteUrl.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_URI);
                remote.addView(remoteUrl);
                new AlertDialog.Builder(act)
                    .setTitle(R.string.remote_pane_title)
                    .setView(remote)
                    .setPositiveButton(android.R.string.ok,
                            new InputDialogClickListener(act, remoteUrl, 1))
                    .setNegativeButton(android.R.string.cancel, null).show();
                break;
            case 15:
                act.showGrokBotDialog();
                break;
            case 16:
                act.startActivity(GuideActivity.createIntent(act));
                break;
            case 17:
                LinearLayout lan = new LinearLayout(act);
                lan.setOrientation(LinearLayout.VERTICAL);
                // pad was declared in case 14 and is reused because switch cases share one scope.
                // It is reassigned here, so case 17 does not depend on case 14 having run.
                pad = (int) (act.density * 16);
                lan.setPadding(pad, pad, pad, 0);
                EditText lanName = new EditText(act);
                lanName.setHint(R.string.lan_hls_name);
                lanName.setSingleLine(true);
                EditText lanUrl = new EditText(act);
                lanUrl.setHint("https://");
                lanUrl.setText("https://");
                lanUrl.setSingleLine(true);
                lanUrl.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_URI);
                lan.addView(lanName);
                lan.addView(lanUrl);
                new AlertDialog.Builder(act)
                    .setTitle(R.string.lan_hls_title)
                    .setView(lan)
                    .setPositiveButton(android.R.string.ok,
                            new DialogClickListener3(act, lanName, lanUrl, 1))
                    .setNegativeButton(android.R.string.cancel, null).show();
                break;
            case 18:
                act.showMenu("grok-bot", "  Voce di Grok (xAI)");
                break;
            case 19:
                // Cases 19 and 21 both reach RadioActivity. Case 19 uses launchOrToast with a
                // plain intent, and case 21 uses RadioActivity.launch with false.
                act.launchOrToast(new Intent(act, RadioActivity.class));
                break;
            case 20:
                act.showSpaceXMenu();
                break;
            case 21:
                RadioActivity.launch(act, false);
                break;
            case 22:
                act.startActivity(ShiftActivity.createIntent(act, false));
                break;
            case 23:
                // Cases 23 and 26 are identical: both call OfficeActivity.launch.
                OfficeActivity.launch(act);
                break;
            case 24:
                // The settings update with SettingsMigrator kind 7 is issued before the
                // screensaver preview is launched.
                TvSettings.update(act, new SettingsMigrator(7));
                act.launchOrToast(new Intent(act, ScreensaverPreviewActivity.class));
                break;
            case 25:
                act.showLicenseNotice();
                break;
            case 26:
                OfficeActivity.launch(act);
                break;
            case 27:
                act.launchOrToast(new Intent(act, AskActivity.class));
                break;
            case 28:
                // An empty string is passed as the skills page's second argument, so no value is
                // carried in.
                act.startActivity(SkillsActivity.createIntent(act, ""));
                break;
            case 30:
                // A settings change that waited for the menu to close is taken in now.
                act.applySettingsChange();
                break;
            default:
                // Unlisted indexes, such as 29, reach this case.
                act.startActivity(TeletextActivity.createIntent(act));
                break;

        }
    }
}
