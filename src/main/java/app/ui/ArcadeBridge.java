/*
 * Exposes calls to the arcade page's JavaScript. Those calls arrive on a WebView background
 * thread, so exit hands ArcadeTask mode 3 to the UI thread. pcTheme forwards a line of text to the
 * agent and marks the activity as streaming. It does so only while the arcade PC theme setting is
 * on and a PC is connected.
 */
package app.ui;

import android.webkit.JavascriptInterface;

import com.dorravio.home.ArcadeActivity;

/** JavaScript bridge for the arcade page. */
public final class ArcadeBridge {
    public final ArcadeActivity activity;

    public ArcadeBridge(ArcadeActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface public void exit() {
        activity.runOnUiThread(new ArcadeTask(activity, 3));
    }

    @JavascriptInterface public void pcTheme(String line) {
        ArcadeActivity activity = this.activity;
        if(!TvSettings.loadCached(activity).arcadePcTheme || !LinkService.isPcConnected()) return;
        // Null or empty text switches streaming off and sends the current palette's name to the
        // agent instead of a line.
        if (line == null || line.isEmpty()) { /* empty → restore the TV theme */
            int i = ArcadeActivity.DEFAULT_VALUE; activity.streaming = false;
            if (LinkService.isPcConnected()) LinkService.notifyAgentText(ThemePalette.current().name);
            return;
        }
        activity.streaming = true;
        LinkService.notifyAgentText(line);
    }
}
