/*
 * Plays a beep through a new ToneGenerator on the notification stream at volume 70 of
 * ToneGenerator's 0–100 range. It blocks in Thread.sleep, so calling it on the UI thread would
 * stall that thread. The generator is released on every exit path.
 */
package app.ui;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays one short beep, or two when {@code repeat} is set, on the notification stream.
 */
public final class ToneBeeper implements Runnable {

    public final boolean repeat;

    public ToneBeeper(boolean repeat) {
        this.repeat = repeat;
    }

    @Override
    public final void run() {
        ToneGenerator toneGenerator = null;
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70);
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 160);
            if (repeat) {
                // The first tone lasts 160 ms, so this 260 ms wait leaves about 100 ms of silence
                // before the second tone.
                Thread.sleep(260L);
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 220);
            }
            // Keeps the generator alive long enough for the last tone to finish, since releasing
            // it would cut the tone short.
            Thread.sleep(300L);
        } catch (Exception ignored) {
            if (toneGenerator != null) {
                toneGenerator.release();
            }
            return;
        } catch (Error e) {
            if (toneGenerator != null) {
                toneGenerator.release();
            }
            throw e;
        }
        toneGenerator.release();
    }
}
