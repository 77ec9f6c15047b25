package app.ui;

import android.media.SoundPool;

/** Counts successful sound-pool loads and starts the loops once all eight have loaded. */
public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final SoundPoolPlayer game;

    public SoundLoadListener(SoundPoolPlayer game) {
        this.game = game;
    }

    @Override
    public final void onLoadComplete(SoundPool pool, int sampleId, int status) {
        SoundPoolPlayer game = this.game;
        // Status 0 is a successful load. Failed loads are not counted, so loops never start if any
        // of the eight fails.
        if (status == 0) game.activeLoops++;
        if (game.activeLoops == 8 && game.enabled) game.startLoops();
    }
}
