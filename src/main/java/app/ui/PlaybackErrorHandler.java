/*
 * Handles any media player error by releasing the owning activity's player. It returns true to
 * mark the error handled, which stops MediaPlayer from then calling its completion listener.
 */
package app.ui;

import android.media.MediaPlayer;

import com.dorravio.home.MainActivity;

public final class PlaybackErrorHandler implements MediaPlayer.OnErrorListener {
    public final VideoSurfaceListener listener;

    public PlaybackErrorHandler(VideoSurfaceListener videoSurfaceListener) {
        this.listener = videoSurfaceListener;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        VideoSurfaceListener videoSurfaceListener = this.listener;
        videoSurfaceListener.activity.releasePlayer();
        return true;
    }
}
