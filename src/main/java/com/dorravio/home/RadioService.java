/*
 * Runs the foreground service behind the now-playing notification and turns its button presses
 * into calls on the shared RadioPlayer.instance. createActionIntent wraps each button's action in
 * a PendingIntent that targets this service, and onStartCommand dispatches that action to the
 * player. buildNotification reads the player's current station, playing state and media session
 * each time it is called, so postNotification has to rebuild the card to show a change. The static
 * running flag is set and cleared by the service lifecycle and lets postNotification skip posting
 * once the service has stopped. Buttons forwards media-button broadcasts to the same player.
 */
package com.dorravio.home;

import app.config.StatusHelper;

import app.ui.PlaybackItem;
import app.ui.NotificationChannels;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

public class RadioService extends Service {

    /**
     * Set at the start of each onStartCommand and cleared when going to the foreground fails, when
     * nothing is left to play, and in onDestroy.
     */
    public static boolean running;

    /**
     * Only the first key-down counts (repeat count zero), so a held key or its release does not
     * fire the same command again.
     */
    public static final class Buttons extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null && android.content.Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                android.view.KeyEvent e =
                        intent.getParcelableExtra(android.content.Intent.EXTRA_KEY_EVENT);
                if (e != null && e.getAction() == android.view.KeyEvent.ACTION_DOWN
                        && e.getRepeatCount() == 0) {
                    RadioPlayer p = RadioPlayer.instance;
                    // With no live player the key press is dropped.
                    if (p != null) p.onMediaKey(e.getKeyCode());
                }
            }
        }
    }

    /**
     * Not bindable; the service is driven only through start intents.
     */
    @Override public final IBinder onBind(Intent intent) { return null; }

    /* Now-playing controls: the notification's intents land here and RadioPlayer does the actual work. */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        // The card is built before going to the foreground because starting in the foreground
        // requires a notification.
        Notification n = buildNotification(this);
        try {
            // From API 29 the foreground start goes through StatusHelper; older releases use id
            // 4002, the same id postNotification reuses so a refresh replaces this card.
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                StatusHelper.startMediaForeground(this, n);
            } else {
                startForeground(4002, n);
            }
        } catch (Exception e) {
            /* Going to the foreground can be refused; stop right away. */
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent or an unrecognised action runs no command but still reaches the stop check
        // below.
        String action = intent != null ? intent.getAction() : null;
        RadioPlayer p = RadioPlayer.instance;
        if (action != null && p != null) switch (action) {
            case "com.dorravio.home.radio.NEXT":   p.skip(1, true); break;
            case "com.dorravio.home.radio.PREV":   p.skip(-1, true); break;
            case "com.dorravio.home.radio.TOGGLE": p.togglePlayPause(); break;
            case "com.dorravio.home.radio.STOP":   p.release(); break;
        }
        // This check runs after the action, so a command that leaves no current station stops the
        // service within the same call.
        if (p == null || p.getCurrentStation() == null) {
            running = false;
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        running = false;
        super.onDestroy();
    }

    /**
     * Each button passes its own request code (2, 3 and 4), and FLAG_UPDATE_CURRENT updates any
     * existing matching PendingIntent in place.
     */
    public static PendingIntent createActionIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, RadioService.class).setAction(action);
        if (Build.VERSION.SDK_INT >= 26) {
            return NotificationChannels.createForegroundPendingIntent(context, requestCode, intent);
        }
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /* The now-playing card, used for the foreground start and re-posted by postNotification. */
    public static Notification buildNotification(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is created only when it is missing; if the manager is null, creation is
            // skipped.
            if (nm != null && NotificationChannels.getRadiomarchyChannel(nm) == null) {
                NotificationChannel ch = NotificationChannels.createRadiomarchyChannel();
                NotificationChannels.disableBadge(ch);
                nm.createNotificationChannel(ch);
            }
            b = NotificationChannels.createRadiomarchyNotification(context);
        } else {
            b = new Notification.Builder(context).setPriority(Notification.PRIORITY_LOW);
        }

        // Player state is read only at build time, so the card is a snapshot until it is rebuilt.
        RadioPlayer p = RadioPlayer.instance;
        PlaybackItem station = p != null ? p.getCurrentStation() : null;
        boolean playing = p != null && p.isPlaying();

        // The tap target opens RadioActivity and uses request code 1, which is kept apart from the
        // button codes.
        Intent open = new Intent(context, RadioActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        b.setSmallIcon(R.drawable.ic_radio)
                .setContentTitle(station != null ? station.title : "Radiomarchy")
                .setContentText(station != null ? station.artist : "Omarchy Radio")
                .setSubText("Radiomarchy")
                /* ongoing = a sticky card during playback, can be swiped away once stopped. */
                .setOngoing(playing).setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(context, 1, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(new Notification.Action.Builder(null, "⏮",
                        createActionIntent(context, "com.dorravio.home.radio.PREV", 2)).build())
                .addAction(new Notification.Action.Builder(null, playing ? "⏸" : "▶",
                        createActionIntent(context, "com.dorravio.home.radio.TOGGLE", 3)).build())
                .addAction(new Notification.Action.Builder(null, "⏭",
                        createActionIntent(context, "com.dorravio.home.radio.NEXT", 4)).build());

        // Indices 0, 1 and 2 are previous, toggle and next, in the order they were added above.
        Notification.MediaStyle ms = new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2);
        // The session token is attached only when the player has a session that supplies one.
        if (p != null && p.mediaSession != null && p.mediaSession.getSessionToken() != null) {
            ms.setMediaSession(p.mediaSession.getSessionToken());
        }
        b.setStyle(ms);
        return b.build();
    }

    /* Refreshes the card while the service is running. */
    public static void postNotification(Context context) {
        // Returns while the service is stopped, so a refresh cannot bring back a card after
        // shutdown.
        if (!running) {
            return;
        }
        // On API 33 and above, nothing is posted without the notification permission.
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) {
            try {
                // Posts under the foreground id so the existing card is replaced, and any failure
                // is swallowed.
                nm.notify(4002, buildNotification(context));
            } catch (Exception ignored) {
            }
        }
    }
}
