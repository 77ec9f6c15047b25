package com.dorravio.home;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

/**
 * Gives every secondary process of the app its own WebView data directory.
 */
public class OmarchyApp extends Application {

    // Lifecycle
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any WebView is created in this process
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            OmarchyApp.setWebViewProcessSuffix(getPackageName());
    }


    // Logic
    public static void setWebViewProcessSuffix(String packageName) {
        String processName = Application.getProcessName();
        String webViewSuffix = null;
        if (packageName != null && processName != null && !processName.equals(packageName)
                && processName.startsWith(packageName.concat(":"))) {
            String rawSuffix = processName.substring(packageName.length() + 1);
            // The WebView data-directory suffix must be a simple token
            String sanitizedSuffix = rawSuffix.replaceAll("[^A-Za-z0-9_]", "_");
            if (!sanitizedSuffix.isEmpty())
                webViewSuffix = sanitizedSuffix;
        }
        // The main process keeps the default directory
        if (webViewSuffix == null)
            return;
        try {
            // This throws IllegalStateException once WebView is already in use in the process, and
            // that call is then skipped.
            WebView.setDataDirectorySuffix(webViewSuffix);
        } catch (IllegalStateException | IllegalArgumentException ignored) {}
    }
}
