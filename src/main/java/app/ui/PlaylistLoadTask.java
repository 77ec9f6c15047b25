/*
 * A Runnable that performs one RadioPlayer action chosen by mode: cycle repeat, cycle the sleep
 * timer, clear the timer and release, resume or load the playlist, or fetch the playlist from the
 * network. Both fetch modes download the playlist JSON, cache it in the app's files directory,
 * parse the tracks and post a MusicStarter to the player's handler. Mode 4 posts the full list
 * with starter mode 0. The default mode filters out explicit tracks first and uses starter mode 1.
 */
package app.ui;

import com.dorravio.home.RadioPlayer;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class PlaylistLoadTask implements Runnable {
    public final int mode;
    public final RadioPlayer owner;

    public PlaylistLoadTask(RadioPlayer radioPlayer, int n) {
        this.mode = n;
        this.owner = radioPlayer;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.owner.cycleRepeatMode();
                return;
            }
            case 1: {
                this.owner.cycleSleepTimer();
                return;
            }
            case 2: {
                RadioPlayer radioPlayer = this.owner;
                // Both sleep timer fields are zeroed before release, leaving no deadline behind.
                radioPlayer.sleepTimerMinutes = 0;
                radioPlayer.sleepTimerEndTime = 0L;
                radioPlayer.release();
                return;
            }
            case 3: {
                this.owner.resumeOrLoadPlaylist();
                return;
            }
            case 4: {
                RadioPlayer player = this.owner;
                String text = FeedParser.fetchText("https://radio.omarchy.org/tracks/playlist.json");
                // The cache file is overwritten only when the download returned text. A failed
                // fetch leaves the earlier copy alone and posts an empty list.
                if (text != null) {
                    File file = new File(player.context.getFilesDir(), "radio-playlist.json");
                    FeedParser.writeTextFile(file, text);
                }
                List<PlaybackItem> result = text != null ? FeedParser.parsePlaylistTracks(text) : Collections.emptyList();
                List<PlaybackItem> final_list = result;
                // Tracks are not started here; the MusicStarter runs on the player's handler.
                player.handler.post(new MusicStarter(player, final_list, 0));
                return;
            }
            default: {
                RadioPlayer radioPlayer = this.owner;
                String playlistJson2 = FeedParser.fetchText("https://radio.omarchy.org/tracks/playlist.json");
                if (playlistJson2 != null) {
                    File playlistFile2 = new File(radioPlayer.context.getFilesDir(), "radio-playlist.json");
                    FeedParser.writeTextFile(playlistFile2, playlistJson2);
                }
                List<PlaybackItem> filteredTracks2 = playlistJson2 != null ? radioPlayer.filterExplicit(FeedParser.parsePlaylistTracks(playlistJson2)) : Collections.emptyList();
                radioPlayer.handler.post(new MusicStarter(radioPlayer, filteredTracks2, 1));
                return;
            }
        }
    }
}
