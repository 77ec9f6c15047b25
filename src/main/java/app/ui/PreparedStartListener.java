package app.ui;

import android.media.MediaPlayer;

/** Starts playback as soon as the player is prepared. */
public final class PreparedStartListener implements MediaPlayer.OnPreparedListener {
    /**
     * This runs once preparation completes, so start() is called in the prepared state.
     */
    @Override
    public final void onPrepared(MediaPlayer mp) { mp.start(); }
}
