package app.ui;

import android.media.session.MediaSession;

import com.dorravio.home.RadioPlayer;

/**
 * Transport controls of the "Radiomarchy" session, the actions its playback state offers (895):
 * play, pause, previous, next, rewind, fast forward, seek and stop, each handed to RadioPlayer.
 */
public final class MediaSessionCallback extends MediaSession.Callback {
    public final RadioPlayer player;

    public MediaSessionCallback(RadioPlayer player) {
        this.player = player;
    }

    @Override
    public final void onPlay() {
        player.onMediaKey(126);
    }

    @Override
    public final void onPause() {
        player.onMediaKey(127);
    }

    @Override
    public final void onSkipToNext() {
        player.skip(1, true);
    }

    @Override
    public final void onSkipToPrevious() {
        player.skip(-1, true);
    }

    @Override
    public final void onFastForward() {
        player.seekBy(15_000L);
    }

    @Override
    public final void onRewind() {
        player.seekBy(-15_000L);
    }

    @Override
    public final void onSeekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    @Override
    public final void onStop() {
        player.release();
    }
}
