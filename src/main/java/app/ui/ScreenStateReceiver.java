/*
 * Receives broadcasts and picks its behaviour by action. Action 0 sets the BootView active flag.
 * Action 1 queues a background task on the link service's executor, but only when the service
 * exists, is running and has at least one client. Any other action forwards the screen state to
 * the light lifecycle singleton: a screen-off intent calls onLeave, and any other intent calls
 * onEnter with the current activity, but only when startedCount is above zero and an activity is
 * recorded.
 */
package app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.homeassistant.LightLifecycle;

public final class ScreenStateReceiver extends BroadcastReceiver {
    public final int action;

    public ScreenStateReceiver(int i) {
        this.action = i;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.action) {
            case 0:
                BootView.active = true;
                break;
            case 1:
                LinkService linkService = LinkService.instance;
                if (linkService != null && linkService.isRunning() && linkService.server.clientCount() != 0) {
                    LinkService.executor.execute(new BackgroundTask(linkService, 5));
                    return;
                }
                return;
            default:
                if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    LightLifecycle.instance.onLeave();
                    return;
                }
                LightLifecycle lifecycle = LightLifecycle.instance;
                if (lifecycle.startedCount > 0) {
                    Activity activity = lifecycle.currentActivity;
                    if (activity != null) {
                        lifecycle.onEnter(activity);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
