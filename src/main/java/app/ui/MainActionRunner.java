/*
 * Runnable that carries out one MainActivity action per mode: launching activities, opening
 * dialogs and menus, starting the update check and handing work back to the UI thread. Some modes
 * only post another runner to the activity's handler. Mode 10 starts a background thread that runs
 * mode 14, and mode 14 posts its result to that handler. Modes 0 and 21 do the same thing, and any
 * mode outside 0 to 28 releases the player.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.EditText;
import android.widget.Toast;

import com.dorravio.home.ArcadeActivity;
import com.dorravio.home.AskActivity;
import com.dorravio.home.CinemarchyActivity;
import com.dorravio.home.LiveActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.R;
import com.dorravio.home.WebAppActivity;

public final class MainActionRunner implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActionRunner(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override

    public final void run() {
        switch (mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                ArcadeActivity.start2(mainActivity);
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                mainActivity2.launchOrToast(new Intent(mainActivity2, AskActivity.class));
                return;
            case 2:
                MainActivity mainActivity3 = this.activity;
                // Companion mode takes precedence and opens the chat. Without a launcher view the
                // launcher is shown, and only when one exists is the activity marked paused before
                // the dialog opens.
                if (mainActivity3.isCompanionMode()) {
                    mainActivity3.openChat(true);
                    return;
                } else if (mainActivity3.launcherView == null) {
                    mainActivity3.showLauncher();
                    return;
                } else {
                    mainActivity3.paused = true;
                    mainActivity3.showDialog();
                    return;
                }
            case 3:
                MainActivity mainActivity4 = this.activity;
                // Posting through the handler makes MenuActionRunnable mode 4 run in a later
                // message rather than inside this one.
                mainActivity4.handler.post(new MenuActionRunnable(mainActivity4, 4));
                return;
            case 4:
                this.activity.showNameDialog(false);
                return;
            case 5:
                // The "TV" entries (voice search, the TV page) switch to live TV.
                this.activity.openLiveTv();
                return;
            case 6:
                MainActivity mainActivity5 = this.activity;
                // In this confirmation dialog, cancel only dismisses, and the confirm button hands
                // the action to OptionsDialogListener mode 1.
                new AlertDialog.Builder(mainActivity5).setTitle(R.string.option_clear_memory).setMessage(R.string.option_clear_memory_message).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.option_clear_memory, new OptionsDialogListener(mainActivity5, 1)).show();
                return;
            case 7:
                MainActivity mainActivity6 = this.activity;
                mainActivity6.launchOrToast(new Intent("android.settings.WIFI_SETTINGS"));
                return;
            case 8:
                MainActivity mainActivity7 = this.activity;
                AskActivity.launch(mainActivity7);
                return;
            case 9:
                this.activity.showMenu("grok-bot", "  Leggi risposte ad alta voce");
                return;
            case 10:
                MainActivity mainActivity9 = this.activity;
                // While autoPlay is set the check is skipped silently. Otherwise the toast appears
                // first and the network work runs on a separate update-check thread through mode
                // 14.
                if (mainActivity9.autoPlay) {
                    return;
                }
                Toast.makeText(mainActivity9, R.string.menu_check_updates_running, 0).show();
                new Thread(new MainActionRunner(mainActivity9, 14), "update-check").start();
                return;
            case 11:
                Context context = this.activity;
                // replayIntent is called with false, and the intent is started directly, without
                // the launchOrToast fallback that other modes use.
                context.startActivity(LiveActivity.replayIntent(context, false));
                return;
            case 12:
                MainActivity mainActivity10 = this.activity;
                // Like mode 3, but posts MenuActionRunnable mode 5.
                mainActivity10.handler.post(new MenuActionRunnable(mainActivity10, 5));
                return;
            case 13:
                MainActivity mainActivity11 = this.activity;
                EditText editText = new EditText(mainActivity11);
                // The positive button passes the typed text to InputDialogClickListener mode 2.
                // The dialog is created before the field is configured so that EditorActionHandler
                // can be given it.
                Dialog create = new AlertDialog.Builder(mainActivity11).setTitle(R.string.menu_connect_manual).setView(editText).setPositiveButton(android.R.string.ok, new InputDialogClickListener(mainActivity11, editText, 2)).setNegativeButton(android.R.string.cancel, null).create();
                editText.setSingleLine(true);
                editText.setImeOptions(268435462);
                // Moving focus down from the field lands on the dialog's positive button.
                editText.setNextFocusDownId(android.R.id.button1);
                editText.setOnEditorActionListener(new EditorActionHandler(create, 4));
                create.show();
                return;
            case 14:
                MainActivity mainActivity12 = this.activity;
                Handler handler = mainActivity12.handler;
                TrackInfo latestRelease;
                // This runs off the main thread, so results are never applied here; both outcomes
                // are posted to the activity's handler.
                try {
                    latestRelease = UpdateHelper.fetchLatestRelease(mainActivity12);
                } catch (Exception e) {
                    // An exception without a message falls back to its toString, so the error
                    // runnable always gets non-null text.
                    String message = e.getMessage() != null ? e.getMessage() : e.toString();
                    handler.post(new CommandRunnable2(7, mainActivity12, message));
                    return;
                }
                String installedVersion = UpdateHelper.getInstalledVersion(mainActivity12);
                // On success the fetched release is posted together with the installed version,
                // and BackgroundTask3 mode 8 handles them.
                handler.post(new BackgroundTask3(mainActivity12, latestRelease, installedVersion, 8));
                return;
            case 15:
                MainActivity mainActivity13 = this.activity;
                // Posts mode 26, so the input source menu opens from a later handler message.
                mainActivity13.handler.post(new MainActionRunner(mainActivity13, 26));
                return;
            case 16:
                MainActivity mainActivity14 = this.activity;
                TvHelpers.openHomeSettings(mainActivity14);
                return;
            case 17:
                Context context2 = this.activity;
                // Ambilight settings are sent before WebAppActivity opens with id, name, url and a
                // desktop ua extra.
                AmbilightClient.sendAmbilightSettings(context2);
                context2.startActivity(new Intent(context2, WebAppActivity.class).putExtra("id", "x").putExtra("name", "X").putExtra("url", "https://x.com/home").putExtra("ua", "desktop").addFlags(335544320));
                return;
            case 18:
                MainActivity mainActivity15 = this.activity;
                LinkService.openAgentQuestion(mainActivity15);
                return;
            case 19:
                this.activity.publishUpdate(90, "running", "install", null);
                return;
            case 20:
                MainActivity.launchScreensaver(this.activity);
                return;
            case 21:
                MainActivity mainActivity16 = this.activity;
                ArcadeActivity.start2(mainActivity16);
                return;
            case 22:
                MainActivity mainActivity17 = this.activity;
                mainActivity17.launchOrToast(new Intent(mainActivity17, CinemarchyActivity.class));
                return;
            case 23:
                this.activity.refreshViews();
                return;
            case 24:
                MainActivity mainActivity18 = this.activity;
                // The menu opens only when autoRefresh is on and no popup is currently showing.
                // Storing the new popup in menuPopup is what makes a repeated run see it showing
                // and do nothing.
                if (mainActivity18.autoRefresh) {
                    ContextMenuPopup contextMenuPopup = mainActivity18.menuPopup;
                    if (contextMenuPopup == null || !contextMenuPopup.popup.isShowing()) {
                        MenuBuilder menuBuilder = new MenuBuilder("home  ·  " + mainActivity18.getString(R.string.menu_network));
                        menuBuilder.addSection(mainActivity18.getString(R.string.section_tv));
                        // The three TV items route to MenuActions modes 7, 8 and 9.
                        menuBuilder.addItem(mainActivity18.getString(R.string.menu_screensavers), null, new MenuActions(mainActivity18, 7));
                        menuBuilder.addItem(mainActivity18.getString(R.string.menu_ambilight_settings), null, new MenuActions(mainActivity18, 8));
                        menuBuilder.addItem(mainActivity18.getString(R.string.menu_ambilight_refresh), null, new MenuActions(mainActivity18, 9));
                        ContextMenuPopup popup = new ContextMenuPopup(mainActivity18, 900);
                        mainActivity18.menuPopup = popup;
                        popup.show(mainActivity18.anchorView, menuBuilder);
                    }
                }
                return;
            case 25:
                // Sends the whole task to the background instead of finishing the activity; true
                // lets this work even when the activity is not the task root.
                this.activity.moveTaskToBack(true);
                return;
            case 26:
                this.activity.showInputSourceMenu();
                return;
            case 27:
                MainActivity mainActivity19 = this.activity;
                // Ignored while the menu is rebuilt in place. Otherwise it clears the current menu
                // id and the pairing flag, then queues background task 4 on the link executor if
                // the link service exists.
                if (mainActivity19.reopeningMenu) {
                    return;
                }
                mainActivity19.currentMenuId = null;
                LinkService.pairActive = false;
                LinkService link = LinkService.instance;
                if (link != null) {
                    LinkService.executor.execute(new BackgroundTask(link, 4));
                    return;
                }
                return;
            case 28:
                this.activity.updateNetworkLabel();
                return;
            default:
                this.activity.releasePlayer();
                return;
        }
    }
}
