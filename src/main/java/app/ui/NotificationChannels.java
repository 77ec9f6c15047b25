/*
 * Thin static wrappers over the Android O and later notification APIs, for two channels with the
 * ids "radiomarchy" and "omarchy_link", both at low importance. They also start a foreground
 * service, build a PendingIntent for one, and load the app's bundled font. The create*Channel
 * methods only build channel objects, which take effect once registered with a
 * NotificationManager. The get*Channel methods look channels up by the same ids.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import com.dorravio.home.R;

/** Helper per canali, notifiche e servizi in primo piano delle API di Android O e successive. */
public abstract class NotificationChannels {
    public static Notification.Builder createRadiomarchyNotification(Context context) {
        return new Notification.Builder(context, "radiomarchy");
    }

    public static NotificationChannel getRadiomarchyChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("radiomarchy");
    }

    public static Notification.Builder createOmarchyLinkNotification(Context context) {
        return new Notification.Builder(context, "omarchy_link");
    }

    public static NotificationChannel createRadiomarchyChannel() {
        return new NotificationChannel("radiomarchy", "Radiomarchy", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getOmarchyLinkChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("omarchy_link");
    }

    /**
     * Only the visible name varies, and the channel id stays fixed, so lookups by
     * getOmarchyLinkChannel still match.
     */
    public static NotificationChannel createOmarchyLinkChannel(final String name) {
        return new NotificationChannel("omarchy_link", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static PendingIntent createForegroundPendingIntent(Context context, int requestCode, Intent intent) {
        // FLAG_UPDATE_CURRENT puts the extras of intent into an existing matching PendingIntent,
        // and FLAG_IMMUTABLE stops the receiver from changing it.
        return PendingIntent.getForegroundService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static android.graphics.Typeface loadTypeface(Resources resources) {
        // Font incluso nelle risorse dell'app.
        return resources.getFont(R.font.app_font);
    }

    public static void initialize() {
    }

    public static void disableBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void launchForegroundService(Context context, Intent intent) {
        // The started service must call startForeground soon after it starts, or the system stops
        // it.
        context.startForegroundService(intent);
    }
}
