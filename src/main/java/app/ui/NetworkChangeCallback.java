/*
 * Reacts to connectivity events for one target, and the mode decides which events matter. Mode 0
 * reacts to link property changes and to loss, mode 1 to a network becoming available and to loss,
 * and mode 2 to availability and loss. Any event a mode does not react to falls through to the
 * NetworkCallback defaults. Each branch casts the target, so it must be a LinkService in modes 0
 * and 1 and a MainActivity in mode 2.
 */
package app.ui;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import com.dorravio.home.MainActivity;

/**
 * Modes 0 and 1 run the same LinkService background task, and mode 2 posts a task to the main
 * activity's handler.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final int mode;
    public final Object target;

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        switch (this.mode) {
            case 0:
                // The work is handed to LinkService.executor rather than run on the callback's own
                // thread.
                LinkService.executor.execute(new BackgroundTask((LinkService) this.target, 12));
                break;
            default:
                super.onLinkPropertiesChanged(network, linkProperties);
                break;
        }
    }

    @Override
    public void onAvailable(Network network) {
        int mode = this.mode;
        Object target = this.target;
        switch (mode) {
            case 1:
                LinkService.executor.execute(new BackgroundTask((LinkService) target, 12));
                break;
            case 2:
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.handler.post(new MainActionRunner(mainActivity, 28));
                break;
            default:
                super.onAvailable(network);
                break;
        }
    }

    @Override
    public final void onLost(Network network) {
        int mode = this.mode;
        Object target = this.target;
        switch (mode) {
            case 0:
                LinkService.executor.execute(new BackgroundTask((LinkService) target, 12));
                break;
            case 1:
                LinkService.executor.execute(new BackgroundTask((LinkService) target, 12));
                break;
            default:
                // Every mode other than 0 and 1 lands here, so the target must be a MainActivity.
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.handler.post(new MainActionRunner(mainActivity, 28));
                break;
        }
    }

    public NetworkChangeCallback(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }
}
