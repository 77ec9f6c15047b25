/*
 * Handles a dialog button, choosing by mode. Mode 0 reads the EditText in payload, trims it and
 * passes it to the Consumer in target. Other modes treat target as MainActivity and payload as
 * TrackInfo, and start the update download. Before downloading, they check whether this app may
 * install packages. If it may not, they open the system screen for that permission and show a
 * toast.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Toast;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Dialog button handler: forwards an edit field's trimmed text, or starts an update download once
 * installing from unknown sources is allowed.
 */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {

    public final int mode;
    public final Object target;
    public final Object payload;

    public DialogClickListener2(int mode, Object target, Object payload) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object payload = this.payload;
        Object target = this.target;
        switch (mode) {
            case 0:
                String text = ((EditText) payload).getText().toString().trim();
                ((Consumer) target).accept(text);
                break;
            default:
                MainActivity activity = (MainActivity) target;
                // autoPlay is set to true before the worker starts, so a second click during a
                // download does nothing.
                if (!activity.autoPlay) {
                    Pattern pattern = UpdateHelper.releaseApkPattern;
                    // Before API 26 there is no per-app install permission to check. From API 26
                    // on, canRequestPackageInstalls decides.
                    if (Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls()) {
                        activity.autoPlay = true;
                        // The id is "tv-" followed by the current epoch milliseconds, so it
                        // differs for each started download.
                        activity.updateId = "tv-" + System.currentTimeMillis();
                        TrackInfo app = (TrackInfo) payload;
                        activity.updateName = "DorraVio " + app.title;
                        activity.updateStartedAt = SystemClock.elapsedRealtime();
                        // Reports the running download state before the worker thread exists, so
                        // listeners see the start at once.
                        activity.publishUpdate(0, "running", "download", null);
                        // TaskRunnable2 mode 13 does the download on a separate thread named
                        // "update", keeping it off the UI thread.
                        new Thread(new TaskRunnable2(13, activity, app), "update").start();
                    } else {
                        // If the settings screen cannot be opened, the exception is ignored and
                        // only the toast tells the user what to do.
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception ignored) {
                        }
                        Toast.makeText(activity, R.string.toast_allow_installs, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }
}
