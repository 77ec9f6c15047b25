/*
 * Receives the string result of a WebView callback for an arcade action. It finishes the activity
 * when the action was "back" and the page did not return "true".
 */
package app.ui;

import android.webkit.ValueCallback;

import com.dorravio.home.ArcadeActivity;

public final class ShellResultCallback implements ValueCallback {
    public final ArcadeActivity activity;
    public final String action;

    public ShellResultCallback(ArcadeActivity arcadeactivity, String s) {
        activity = arcadeactivity;
        action = s;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String s = (String)obj;
        int i = ArcadeActivity.DEFAULT_VALUE;
        ArcadeActivity arcadeactivity = activity;
        // Any result other than the exact string "true", including null, closes the screen for a
        // back action. Other actions ignore the result.
        if ("back".equals(action) && !"true".equals(s))
            arcadeactivity.finish();
    }
}
