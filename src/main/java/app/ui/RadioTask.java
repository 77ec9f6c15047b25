/*
 * Runs one player action on the radio screen. Mode 0 starts the stations at count using the
 * activity's episodes. Any other mode calls skip(1, true) count times, so a count of 0 or below
 * does nothing.
 */
package app.ui;

import com.dorravio.home.RadioActivity;

public final class RadioTask implements Runnable {
    public final int mode;
    public final RadioActivity activity;
    public final int count;

    public RadioTask(RadioActivity activity, int count, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.count = count;
    }

    @Override
    public final void run() {
        RadioActivity activity = this.activity;
        int count = this.count;
        switch (this.mode) {
            case 0:
                activity.player.playStations(count, activity.episodes);
                return;
            default:
                int loops = 0;
                while (loops < count) {
                    activity.player.skip(1, true);
                    loops++;
                }
                return;
        }
    }
}
