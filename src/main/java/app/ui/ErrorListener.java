package app.ui;

import android.media.MediaPlayer;

import com.dorravio.home.GrokbotDirectActivity;

/**
 * A Grok voice clip that fails to play: the player is released and the same text is spoken with
 * plain speech instead.
 */
public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final GrokbotDirectActivity activity;
    public final String text;
    public final String language;
    public final String id;

    public ErrorListener(GrokbotDirectActivity activity, String text, String language, String id) {
        this.activity = activity;
        this.text = text;
        this.language = language;
        this.id = id;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        GrokbotDirectActivity activity = this.activity;
        player.release();
        if (activity.mediaPlayer == player) {
            activity.mediaPlayer = null;
        }
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.speakWithFallback(text, language, id);
        }
        return true;
    }
}
