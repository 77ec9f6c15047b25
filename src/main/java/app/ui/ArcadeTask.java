/*
 * Runs one of four arcade-screen jobs picked by kind. Kind 0 opens the gamepad server socket on
 * the device's address, starts its accept thread and publishes the pad URL. If that works, it
 * posts kind 1 to the UI thread. Kind 1 pushes the server's sorted seats to the page, kind 2
 * builds the WebView unless the activity is going away, and any other kind finishes the activity.
 */
package app.ui;

import android.util.Log;
import android.widget.Toast;

import com.dorravio.home.ArcadeActivity;
import com.dorravio.home.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Executors;

public final class ArcadeTask implements Runnable {
    /**
     * Picks the branch in run: 0 starts the pad server, 1 sends players, 2 creates the WebView,
     * anything else finishes the activity.
     */
    public final int kind;
    public final ArcadeActivity activity;

    public ArcadeTask(ArcadeActivity arcadeactivity, int i) {
        kind = i;
        activity = arcadeactivity;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            ArcadeActivity arcadeactivity2 = activity;
            LocalHttpServer localhttpserver = arcadeactivity2.padServer;
            String s = SystemMetrics.localIpAddress(arcadeactivity2);
            // Without a LAN address (no network, or a host without one) the pads can only come
            // from this machine.
            if (s == null || s.isEmpty()) s = "127.0.0.1";
            String s1;
            // Start the gamepad server on the local address; s1 stays null if that fails
            started: {
                // Locks the server object so the socket, executor and pairing URL are set together
                // as one step.
                synchronized (localhttpserver) {
                    s1 = null;
                    if (s != null && !s.isEmpty()) {
                        try {
                            // Port 0 lets the system choose a free port, and 16 is the backlog of
                            // waiting connections; binding to the chosen address keeps the server
                            // off other interfaces.
                            localhttpserver.serverSocket = new ServerSocket(0, 16, InetAddress.getByName(s));
                        } catch (Exception exception) {
                            break started;
                        }
                        localhttpserver.executor = Executors.newFixedThreadPool(4);
                        ServerSocket serversocket = localhttpserver.serverSocket;
                        // The daemon flag keeps this accept thread from holding the process open
                        // after the activity is gone.
                        Thread thread = new Thread(new TaskRunnable2(2, localhttpserver, serversocket), "arcade-pad");
                        thread.setDaemon(true);
                        thread.start();
                        s1 = "http://" + s + ":" + localhttpserver.serverSocket.getLocalPort() + "/p/" + localhttpserver.code;
                        localhttpserver.pairingCode = s1;
                    }
                }
            }
            if (s1 != null) {
                Log.i("Arcade", "pads: " + s1);
                // A new instance with kind 1 is posted, because sendPlayers must run on the UI
                // thread.
                arcadeactivity2.runOnUiThread(new ArcadeTask(arcadeactivity2, 1));
            }
            return;
        }
        case 1: {
            ArcadeActivity arcadeactivity = activity;
            arcadeactivity.sendPlayers(arcadeactivity.padServer.sortedSeats());
            return;
        }
        case 2: {
            int i = ArcadeActivity.DEFAULT_VALUE;
            ArcadeActivity arcadeactivity1 = activity;
            // Skips a dying activity; createWebView returning false means no WebView could be
            // made, so the user is told and the screen closes.
            if (!arcadeactivity1.isFinishing() && !arcadeactivity1.isDestroyed() && !arcadeactivity1.createWebView()) {
                Toast.makeText(arcadeactivity1, R.string.arcade_no_webview, 1).show();
                arcadeactivity1.finish();
            }
            return;
        }
        default:
            activity.finish();
            return;
        }
    }
}
