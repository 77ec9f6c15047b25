/*
 * Starts RadioActivity's player on a station list by passing a start index and the list to
 * playStations.
 */
package app.ui;

import com.dorravio.home.RadioActivity;
import com.dorravio.home.RadioPlayer;

import java.util.List;

// Mode 0 starts the list at a random station when shuffle is on, else at the
// first; other modes turn shuffle on and start at a random station.
public final class RadioPlayTask implements Runnable {
    public final int mode;
    public final RadioActivity activity;
    public final List stations;

    public RadioPlayTask(RadioActivity radioActivity, List list, int i) {
        this.mode = i;
        this.activity = radioActivity;
        this.stations = list;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                RadioActivity radioActivity = this.activity;
                RadioPlayer radioPlayer = radioActivity.player;
                boolean z = radioPlayer.shuffle;
                List list = this.stations;
                // (int)(Math.random() * size) gives an index from 0 to size-1, e.g. 0.99 with 8
                // stations gives 7; with shuffle off playback starts at 0.
                radioPlayer.playStations(z ? (int) (Math.random() * list.size()) : 0, list);
                return;
            default:
                RadioActivity radioActivity2 = this.activity;
                RadioPlayer radioPlayer2 = radioActivity2.player;
                // setShuffle is called only while the flag is still off.
                if (!radioPlayer2.shuffle) {
                    radioPlayer2.setShuffle(true);
                }
                RadioActivity radioActivity3 = this.activity;
                double random = Math.random();
                List list2 = this.stations;
                // The random index is drawn the same way as in mode 0.
                radioActivity3.player.playStations((int) (random * list2.size()), list2);
                return;
        }
    }
}
