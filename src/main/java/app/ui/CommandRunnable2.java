/*
 * Runnable that carries out one UI command on MainActivity, chosen by mode and driven by a string
 * argument. Modes 0 to 8 each do one fixed thing: scroll the app grid to a component, open a
 * passthrough TV input channel, start dragging a home panel, open a QR screen, or show a toast.
 * Any other mode reads the argument as a named command. When the gating check passes, that command
 * switches workspace or opens a feature screen. Many of those commands first close the launcher
 * view and dismiss a showing menu popup.
 */
package app.ui;

import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.dorravio.home.ArcadeActivity;
import com.dorravio.home.AskActivity;
import com.dorravio.home.CinemarchyActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.OfficeActivity;
import com.dorravio.home.QrActivity;
import com.dorravio.home.R;
import com.dorravio.home.RadioActivity;

public final class CommandRunnable2 implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final String argument;

    public CommandRunnable2(int mode, MainActivity activity, String argument) {
        this.mode = mode;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public void run() {
        MainActivity main = activity;
        String arg = argument;
        switch (mode) {
            case 0:
                AppListAdapter grid = main.appAdapter;
                // The index stays -1 when the argument is null or no grid item's component, in
                // flattened short string form, equals it; scrollToChannel then receives -1.
                int targetIndex = -1;
                if (arg != null) {
                    for (int i = 0; i < grid.items.size(); i++) {
                        if (((LauncherItem) grid.items.get(i)).component.flattenToShortString().equals(arg)) {
                            targetIndex = i;
                            break;
                        }
                    }
                }
                main.scrollToChannel(targetIndex);
                break;
            case 1:
                // The argument is used as a TV input id, and the resulting channel URI is opened
                // through launchOrToast with a VIEW intent of the channel item type; mode 8 does
                // exactly the same.
                Uri uri = TvContract.buildChannelUriForPassthroughInput(arg);
                main.launchOrToast(new Intent("android.intent.action.VIEW").setDataAndType(uri, "vnd.android.cursor.item/channel"));
                break;
            case 2:
                HomeView contentView = main.contentRows;
                FramedLabel draggedPanel = contentView.panelFor(arg);
                // Dragging starts only for a visible panel found under that name while the view is
                // on page 1; otherwise nothing changes.
                if (draggedPanel != null && draggedPanel.getVisibility() == View.VISIBLE && contentView.page == 1) {
                    contentView.draggedPanel = draggedPanel;
                    contentView.draggedName = arg;
                    // Translation is turned into grid cells by rounding: a translationX of 250
                    // with a column width of 100 gives cell 3, since 2.5 rounds up. The starting
                    // cell is also copied into restoreX and restoreY.
                    contentView.dragX = Math.round(draggedPanel.getTranslationX() / contentView.columnWidth());
                    contentView.restoreX = contentView.dragX;
                    contentView.dragY = Math.round(draggedPanel.getTranslationY() / contentView.rowHeight());
                    contentView.restoreY = contentView.dragY;
                    draggedPanel.setAlpha(0.8f);
                    // Dragging the PC panel also dims the Mac panel to the same 0.8 alpha.
                    if (draggedPanel == contentView.pcPanel) {
                        contentView.macPanel.setAlpha(0.8f);
                    }
                    // The panel is made focusable before requestFocus, because a view that is not
                    // focusable cannot take focus.
                    draggedPanel.setFocusable(true);
                    draggedPanel.requestFocus();
                    Toast.makeText(main, R.string.usb_mcw_drag_widget, android.widget.Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                // Modes 3 to 5 start QrActivity with the argument in the third position and with
                // differing title and label resources; only mode 3 passes true for the final flag.
                main.startActivity(QrActivity.createIntent(main, main.getString(R.string.qr_connect_grokbot), arg, main.getString(R.string.usb_mcy_download_grokbot), true));
                break;
            case 4:
                main.startActivity(QrActivity.createIntent(main, main.getString(R.string.download_title), arg, main.getString(R.string.usb_mcy_download_grokbot), false));
                break;
            case 5:
                main.startActivity(QrActivity.createIntent(main, main.getString(R.string.usb_ma8_just_watch_title), arg, main.getString(R.string.usb_ma8_just_watch_label), false));
                break;
            case 6:
                // Mode 6 shows the argument itself as a long toast, while mode 7 formats it into a
                // string resource first.
                Toast.makeText(main, arg, Toast.LENGTH_LONG).show();
                break;
            case 7:
                Toast.makeText(main, main.getString(R.string.usb_mcw_added_widget, arg), Toast.LENGTH_LONG).show();
                break;
            case 8:
                Uri uri2 = TvContract.buildChannelUriForPassthroughInput(arg);
                main.launchOrToast(new Intent("android.intent.action.VIEW").setDataAndType(uri2, "vnd.android.cursor.item/channel"));
                break;
            default:
                // Commands are ignored unless content rows exist and movingIndex is negative.
                if (main.contentRows != null && main.movingIndex < 0) {
                    // The argument is read here without a null check, so this mode needs a
                    // non-null command string.
                    if (arg.startsWith("workspace-") || arg.equals("home")) {
                        if (main.launcherView != null) {
                            main.launcherView.close();
                        }
                        if (main.menuPopup != null && main.menuPopup.popup.isShowing()) {
                            main.menuPopup.dismiss();
                        }
                        // Only the last character becomes the page number: workspace-3 gives 3
                        // ('3' minus '0'), home gives 1, and workspace-12 would give 2.
                        int page = arg.equals("home") ? 1 : arg.charAt(arg.length() - 1) - '0';
                        main.setDisplayMode(page);
                        main.contentRows.resetHome();
                    } else {
                        // Command names not listed in this switch fall through and do nothing.
                        switch (arg) {
                            case "cinemarchy":
                                if (main.launcherView != null) {
                                    main.launcherView.close();
                                }
                                if (main.menuPopup != null && main.menuPopup.popup.isShowing()) {
                                    main.menuPopup.dismiss();
                                }
                                main.launchOrToast(new Intent(main, CinemarchyActivity.class));
                                break;
                            case "arcade":
                                if (main.launcherView != null) {
                                    main.launcherView.close();
                                }
                                if (main.menuPopup != null && main.menuPopup.popup.isShowing()) {
                                    main.menuPopup.dismiss();
                                }
                                ArcadeActivity.start2(main);
                                break;
                            case "terminal":
                                // The terminal, walker, ask, voice and next-theme commands act
                                // without closing the launcher view or dismissing the popup.
                                main.openAsk();
                                break;
                            case "office":
                                if (main.launcherView != null) {
                                    main.launcherView.close();
                                }
                                if (main.menuPopup != null && main.menuPopup.popup.isShowing()) {
                                    main.menuPopup.dismiss();
                                }
                                // Office opens only when its preferences have enabled set to true,
                                // and a missing key counts as false. The launcher and popup are
                                // closed even when nothing opens.
                                if (OfficeActivity.getPrefs(main).getBoolean("enabled", false)) {
                                    OfficeActivity.launch(main);
                                }
                                break;
                            case "walker":
                                main.showLauncher();
                                break;
                            case "screensaver":
                                if (main.launcherView != null) {
                                    main.launcherView.close();
                                }
                                if (main.menuPopup != null && main.menuPopup.popup.isShowing()) {
                                    main.menuPopup.dismiss();
                                }
                                main.startPreview();
                                break;
                            case "ask":
                                AskActivity.launch(main);
                                break;
                            case "menu":
                                // The menu command closes the launcher view but leaves any showing
                                // popup in place before showMenu is called with two nulls.
                                if (main.launcherView != null) {
                                    main.launcherView.close();
                                }
                                main.showMenu(null, null);
                                break;
                            case "radio":
                                if (main.launcherView != null) {
                                    main.launcherView.close();
                                }
                                if (main.menuPopup != null && main.menuPopup.popup.isShowing()) {
                                    main.menuPopup.dismiss();
                                }
                                main.launchOrToast(new Intent(main, RadioActivity.class));
                                break;
                            case "voice":
                                main.showLauncher();
                                // The voice command shows the launcher and then sets paused, so
                                // the flag is already true when showDialog runs.
                                main.paused = true;
                                main.showDialog();
                                break;
                            case "grokbot":
                                if (main.launcherView != null) {
                                    main.launcherView.close();
                                }
                                if (main.menuPopup != null && main.menuPopup.popup.isShowing()) {
                                    main.menuPopup.dismiss();
                                }
                                main.openChat(false);
                                break;
                            case "next-theme":
                                // The next-theme command changes nothing when nextThemeName
                                // returns null; otherwise the name goes to applyConfig wrapped in
                                // a SettingApplier of mode 0.
                                String nextTheme = AskActivity.nextThemeName(main);
                                if (nextTheme != null) {
                                    main.applyConfig(null, null, new SettingApplier(0, nextTheme));
                                }
                                break;
                        }
                    }
                }
                break;
        }
    }
}
