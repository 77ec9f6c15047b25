/*
 * Handles the end of playback for one of two owners, chosen by kind. Kind 0 releases the finished
 * player of the direct chat activity and clears its field only if that player is still the current
 * one. Any other kind fades the main activity's video view out over 300 ms before running its
 * cleanup action, or releases the player at once when there is no view.
 */
package app.ui;

import android.media.MediaPlayer;
import android.view.View;

import com.dorravio.home.GrokbotDirectActivity;
import com.dorravio.home.MainActivity;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    public final int kind;
    public final Object holder;

    public PlaybackCompletionListener(int arg1, Object arg2) {
        this.kind = arg1;
        this.holder = arg2;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        Object self = this.holder;
        switch (this.kind) {
            case 0:
                GrokbotDirectActivity activity = (GrokbotDirectActivity) self;
                player.release();
                if (activity.mediaPlayer == player) {
                    activity.mediaPlayer = null;
                    return;
                }
                return;
            default:
                MainActivity parent = ((VideoSurfaceListener) self).activity;
                View view = parent.videoView;
                if (view != null) {
                    view.animate().alpha(0.0f).setDuration(300L).withEndAction(new MainActionRunner(parent, 29)).start();
                } else {
                    parent.releasePlayer();
                }
        }
    }
}
