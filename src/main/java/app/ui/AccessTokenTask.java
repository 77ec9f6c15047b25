package app.ui;

import android.content.Context;

import com.dorravio.home.MainActivity;

/**
 * Opens MainActivity's text input dialog for the Home Assistant access token (a secret, so never
 * prefilled); HaTokenConsumer stores what is entered and reopens the lights menu.
 */
public final class AccessTokenTask implements Runnable {
    public final Context context;
    public final MainActivity activity;
    public final String title;
    public final String nextLabel;
    public final boolean enabled;

    public AccessTokenTask(Context context, MainActivity activity, String title, String nextLabel, boolean enabled) {
        this.context = context;
        this.activity = activity;
        this.title = title;
        this.nextLabel = nextLabel;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        activity.showTextInputDialog(title, "", "", true,
                new HaTokenConsumer(context, activity, title, nextLabel, enabled));
    }
}
