package app.config;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Foreground start of the media playback service (API 29 and later take a service type). */
public final class StatusHelper {

    public static void startMediaForeground(Service service, Notification notification) {
        // The same id 4002 that RadioService.postNotification re-posts to.
        service.startForeground(4002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
