package app.ui;

import com.dorravio.home.MainActivity;
import com.dorravio.home.WebAppActivity;

/**
 * Launcher entries for the built-in AI web apps. Kind 0 opens Grok's web page with a desktop
 * user agent (the Grok Bot entry itself opens the Ask screen); kind 1 opens the web app as listed.
 */
public final class CompatLaunchAction implements Runnable {
    public final MainActivity activity;
    public final WebApp app;
    public final int kind;

    public CompatLaunchAction(MainActivity activity, WebApp app, int kind) {
        this.activity = activity;
        this.app = app;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) WebAppActivity.launchDesktop(activity, "Grok Web", app.url);
        else WebAppActivity.launch(activity, app);
    }
}
