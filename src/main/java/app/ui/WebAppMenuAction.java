/*
 * Runs one entry of the web app menu chosen by which: 0 toggles cursor mode, 1 switches between
 * desktop and mobile user agents, 2 reloads, and any other value closes the activity. Every branch
 * returns false.
 */
package app.ui;

import com.dorravio.home.R;
import com.dorravio.home.WebAppActivity;

public final class WebAppMenuAction implements ActionHandler {
    public final WebAppActivity activity;
    public final int which;

    public WebAppMenuAction(WebAppActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final boolean handle(TextUpdate ctx) {
        WebAppActivity activity = this.activity;
        switch (which) {
            case 0: // Toggle cursor mode
                activity.cursorMode = !activity.cursorMode;
                // While the cursor is still at 0,0 it is centred in the WebView when turned on; a
                // later toggle keeps its last position.
                if (activity.cursorMode && activity.cursorX == 0.0f && activity.cursorY == 0.0f) {
                    activity.cursorX = activity.webView.getWidth() / 2.0f;
                    activity.cursorY = activity.webView.getHeight() / 2.0f;
                }
                // 0 and 8 are View.VISIBLE and View.GONE.
                activity.cursorView.setVisibility(activity.cursorMode ? 0 : 8);
                activity.positionCursor();
                activity.showLabel(activity.getString(activity.cursorMode ? R.string.web_cursor_on : R.string.web_cursor_off));
                return false;
            case 1: // Desktop/mobile toggle
                // Any value other than "desktop", null included, switches to desktop.
                activity.uaMode = "desktop".equals(activity.uaMode) ? "mobile" : "desktop";
                activity.applyUserAgent();
                activity.webView.reload();
                // The new mode is applied and the page reloaded first; the mode is then passed to
                // TvSettings.update inside a ReloadTask.
                TvSettings.update(activity, new ReloadTask(4, activity, activity.uaMode));
                return false;
            case 2: // Reload page
                activity.webView.reload();
                return false;
            default: // Close
                activity.finish();
                return false;
        }
    }
}
