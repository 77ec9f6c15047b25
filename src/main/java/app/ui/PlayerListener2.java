package app.ui;

import com.dorravio.home.RadioPlayer;

import app.config.ActionRunnable;

/**
 * Passes player events to a RadioPlayer. It saves the position when playback stops or reaches
 * state 4, moves on after state 4, and retries after errors. It also takes the station name from
 * stream metadata, and it notifies the RadioPlayer's listeners after each handled change.
 */
public final class PlayerListener2 implements n.Listener {
    public final RadioPlayer player;

    public PlayerListener2(RadioPlayer player) {
        this.player = player;
    }

    @Override
    public final void onIsPlayingChanged(boolean playing) {
        if (!playing) {
            this.player.savePosition(true);
        }
        this.player.notifyListeners();
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        // On state 4 the position is saved first. Repeat mode 1 then restarts at 0; otherwise the
        // player skips forward one item, and the radio service stops when skip returns false.
        if (state == 4) {
            this.player.savePosition(true);
            RadioPlayer radioPlayer = this.player;
            if (radioPlayer.repeatMode == 1) {
                radioPlayer.playFromPosition(0L);
            } else if (!radioPlayer.skip(1, false)) {
                this.player.stopRadioService();
            }
        }
        this.player.notifyListeners();
    }

    @Override
    public final void onPlayerError(n.PlaybackException error) {
        RadioPlayer radioPlayer = this.player;
        radioPlayer.currentTitle = error.getMessage();
        this.player.notifyListeners();
        RadioPlayer retryPlayer = this.player;
        // skipCounter counts consecutive errors. While it stays below max(2, playOrder size), a
        // retry is posted after 1500 ms. With 5 items, errors 1 to 4 each schedule one and error 5
        // resets the counter; with a single item, only the first error retries.
        int attempts = retryPlayer.skipCounter + 1;
        retryPlayer.skipCounter = attempts;
        if (attempts < Math.max(2, retryPlayer.playOrder.size())) {
            this.player.handler.postDelayed(new ActionRunnable(15, this), 1500L);
        } else {
            retryPlayer.skipCounter = 0;
        }
    }

    @Override
    public final void onMediaMetadataChanged(media.EntryMetadata metadata) {
        CharSequence title = metadata.title;
        if (title == null) {
            title = metadata.station;
        }
        // This falls back to station when title is null. Metadata is ignored without a station or when the
        // title is blank.
        if (this.player.stationId == null || title == null || title.toString().trim().isEmpty()) {
            return;
        }
        // The trimmed text is stored, so padding around the title never shows in the station name.
        this.player.stationName = title.toString().trim();
        this.player.notifyListeners();
    }
}
