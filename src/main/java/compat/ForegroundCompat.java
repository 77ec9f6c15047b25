package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Foreground start with the service type the manifest declares (connectedDevice), API 29+. */
public final class ForegroundCompat {

    public static void start(Service service, Notification notification) {
        // Same notification id as the pre-Q path of the keep-alive service.
        service.startForeground(47800, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }
}
