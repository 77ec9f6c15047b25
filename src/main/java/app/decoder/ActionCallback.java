package app.decoder;

import com.dorravio.home.CastPlayerActivity;

import player.PlaybackEngine;

/**
 * Holds the screen that made it; kind picks what it answers for that screen. Kind 5 is the cast
 * player's filter overlay asking whether playback runs.
 */
public final class ActionCallback {
    public final int kind;
    public final Object activity;

    public ActionCallback(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }

    /** Kind 5: true while the cast player plays; false once it is released. */
    public final boolean isPlaying() {
        switch (kind) {
            case 5: {
                PlaybackEngine player = ((CastPlayerActivity) activity).player;
                return player != null && player.isPlaying();
            }
            default:
                return false;
        }
    }
}
