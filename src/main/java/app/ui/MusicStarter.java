/*
 * Runnable that starts station playback on a RadioPlayer only when nothing is playing yet, using a
 * random start index when shuffle is on and index 0 otherwise. Mode 0 also requires the homeMusic
 * preference and drops explicit entries first; any other mode plays the given list as it is.
 */
package app.ui;

import com.dorravio.home.RadioPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class MusicStarter implements Runnable {
    public final int mode;
    public final RadioPlayer player;
    public final List songs;

    public MusicStarter(RadioPlayer radioPlayer, List list, int i) {
        this.mode = i;
        this.player = radioPlayer;
        this.songs = list;
    }

    @Override

    public final void run() {
        switch (mode) {
            case 0:
                RadioPlayer radioPlayer = this.player;
                if (radioPlayer.getCurrentStation() != null) {
                    return;
                }
                List list = this.songs;
                if (!list.isEmpty() && radioPlayer.getPreferences().getBoolean("homeMusic", false)) {
                    ArrayList filterExplicit = radioPlayer.filterExplicit(list);
                    // The start index is drawn from the filtered list, so with shuffle on and 5
                    // entries left it falls in 0 to 4. The emptiness check keeps nextInt from
                    // receiving 0.
                    if (!filterExplicit.isEmpty()) {
                        radioPlayer.playStations(radioPlayer.shuffle ? new Random().nextInt(filterExplicit.size()) : 0, filterExplicit);
                        return;
                    }
                    return;
                }
                return;
            default:
                RadioPlayer radioPlayer2 = this.player;
                if (radioPlayer2.getCurrentStation() != null) {
                    return;
                }
                List list2 = this.songs;
                // An empty list returns early for the same reason.
                if (list2.isEmpty()) {
                    return;
                }
                radioPlayer2.playStations(radioPlayer2.shuffle ? new Random().nextInt(list2.size()) : 0, list2);
                return;
        }
    }
}
