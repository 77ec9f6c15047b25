/*
 * Runs one UI command on the AskActivity, chosen by the integer code given at construction. Code 0
 * rebuilds the theme popup: it closes any open popup, lists every theme name from ThemePalette,
 * and attaches a ReloadTask carrying each name. Codes 1 to 12 each call a single activity method
 * or member. Every other code submits.
 */
package app.ui;

import android.view.View;

import com.dorravio.home.AskActivity;

public final class AskMenuAction implements Runnable {
    public final int action;
    public final AskActivity activity;

    public AskMenuAction(AskActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        AskActivity activity = this.activity;

        switch (action) {
            case 0:
                FramedLabel anchor = activity.terminalView;
                // Dismisses a popup that is still showing before the popupMenu field is
                // overwritten, so the old one is not left open and unreachable.
                if (activity.popupMenu != null && activity.popupMenu.popup.isShowing()) {
                    activity.popupMenu.dismiss();
                }

                activity.popupMenu = new ContextMenuPopup(activity, 420);
                MenuBuilder menu = new MenuBuilder(activity.isItalian()
                        ? "temi omarchy (26)" : "omarchy themes (26)");
                ThemePalette current = ThemePalette.current();

                for (String themeName : ThemePalette.listThemeNames(activity)) {
                    // The dot marks the row whose name equals the active palette's name; rows
                    // follow the sorted order returned by listThemeNames.
                    menu.addItem(themeName, themeName.equals(current.name) ? "●" : "",
                            new ReloadTask(0, activity, themeName));
                }

                activity.popupMenu.show(anchor, menu);
                break;
            case 1:
                activity.showWebMenu(activity.terminalView);
                break;
            case 2:
                activity.finish();
                break;
            case 3:
                activity.execute("next theme");
                break;
            case 4:
                activity.execute("next wallpaper");
                break;
            case 5:
                activity.execute("screensaver");
                break;
            case 6:
                activity.execute("status");
                break;
            case 7:
                activity.execute("apps");
                break;
            case 8:
                activity.execute("help");
                break;
            case 9:
                activity.outputScroll.fullScroll(View.FOCUS_DOWN);
                break;
            case 10:
                // The timeout line is added only while a request id is still pending, and the id
                // is cleared first, so running this action again adds no second message.
                if (activity.pendingRequestId != null) {
                    activity.pendingRequestId = null;
                    activity.appendLine("sys", ThemePalette.current().red, "timeout waiting for PC response");
                }
                break;
            case 11:
                activity.startTalk();
                break;
            case 12:
                activity.selectBot("grok-bot");
                break;
            // Any code outside 0 to 12, negative ones included, ends up here and submits.
            default:
                activity.submit();
                break;
        }
    }
}
