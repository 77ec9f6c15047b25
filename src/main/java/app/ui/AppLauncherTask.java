/*
 * Runnable whose mode picks one of two jobs on a stored Context. Mode 0 starts MainActivity with
 * added flags. Any other mode starts the keep-alive service when HomeUtils.isKeepAliveNeeded says
 * so, and otherwise stops the running instance held in HomeUtils.keepAlive.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import com.dorravio.home.MainActivity;
import com.dorravio.home.OmarchyLink$KeepAlive;

public final class AppLauncherTask implements Runnable {
    public final int mode;
    public final Context context;

    public AppLauncherTask(Context context, int i) {
        this.mode = i;
        this.context = context;
    }

    @Override

    public final void run() {
        switch (mode) {
            case 0:
                Context context = this.context;
                context.startActivity(new Intent(context, MainActivity.class).addFlags(335544320));
                return;
            default:
                Context context2 = this.context;
                if (HomeUtils.isKeepAliveNeeded(context2)) {
                    HomeUtils.startKeepAlive(context2);
                    return;
                }
                // The static reference is cleared before the service stops, so later checks see no
                // live instance; when it is already null nothing is stopped.
                OmarchyLink$KeepAlive keepAliveService = HomeUtils.keepAlive;
                if (keepAliveService != null) {
                    HomeUtils.keepAlive = null;
                    keepAliveService.stopForeground(1);
                    keepAliveService.stopSelf(keepAliveService.startId);
                    return;
                }
                return;
        }
    }
}
