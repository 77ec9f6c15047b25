package com.dorravio.home;

import compat.ForegroundCompat;

import app.ui.HomeUtils;
import app.ui.LinkService;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Foreground service whose only job is to keep this process alive while
 * it is needed.
 */
public final class OmarchyLink$KeepAlive extends Service {

    // State
    // Last start id delivered by the system
    public int startId;


    // Logic
    @Override
    public void onCreate() {
        super.onCreate();
        LinkService.init(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stopping with the latest start id leaves the service running if a newer start arrives
        // meanwhile.
        this.startId = startId;
        try {
            // The foreground notification is posted before the stop check below. A service started
            // as foreground must call startForeground promptly, even when it stops right away.
            Notification notification = HomeUtils.buildForegroundNotification(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ForegroundCompat.start(this, notification);
            else
                startForeground(47800, notification);
        } catch (RuntimeException ex) {
            // The system may refuse a foreground start: stop quietly
            Log.w("OmarchyLink", "startForeground refused", ex);
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }
        // If keep-alive isn't needed anymore, the service has to clean itself up
        if (!HomeUtils.isKeepAliveNeeded(getApplicationContext())) {
            // The static reference is cleared only if it still points to this instance.
            if (HomeUtils.keepAlive == this)
                HomeUtils.keepAlive = null;
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
            stopSelf(this.startId);
            return Service.START_NOT_STICKY;
        }
        HomeUtils.keepAlive = this;
        // START_STICKY makes the system recreate the service after killing the process.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Another instance may already have replaced the reference, so only this one's is cleared.
        if (HomeUtils.keepAlive == this)
            HomeUtils.keepAlive = null;
        super.onDestroy();
    }
}
