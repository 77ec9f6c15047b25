/*
 * Ties a single HaSocket to a view's attachment through a one-slot array, so any other code
 * holding that array sees the live socket or null. Attach starts the socket on a daemon thread
 * named "ha-socket", which does not keep the process alive. Detach disconnects the socket, empties
 * the slot, and drops main-handler callbacks tokened with the container, so no queued update
 * touches the detached layout.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;

import app.homeassistant.HaClient;
import app.homeassistant.HaSocket;

/**
 * Runs the Home Assistant socket while the view is attached: starts it on attach
 * when there are entries, disconnects it and drops the container's pending
 * callbacks on detach.
 */
public final class SocketAttachListener implements View.OnAttachStateChangeListener {
    public final HaSocket[] sockets;
    public final JSONArray entries;
    public final HaClient listener;
    public final CueTimeline callback;
    public final LinearLayout container;

    public SocketAttachListener(HaSocket[] sockets, JSONArray entries, HaClient listener, CueTimeline callback, LinearLayout container) {
        this.sockets = sockets;
        this.entries = entries;
        this.listener = listener;
        this.callback = callback;
        this.container = container;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        HaSocket[] haSocketArr = sockets;
        // A filled slot means a socket is already running, so re-attaching does not start a second
        // one.
        if (haSocketArr[0] != null || entries.length() <= 0) return;
        haSocketArr[0] = new HaSocket(listener, entries, callback);
        Thread thread = new Thread(haSocketArr[0], "ha-socket");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        HaSocket[] haSocketArr = sockets;
        if (haSocketArr[0] != null) haSocketArr[0].disconnect();
        // Emptying the slot lets a later attach start a fresh socket.
        haSocketArr[0] = null;
        UiHelpers.mainHandler.removeCallbacksAndMessages(container);
    }
}
