/*
 * A Runnable whose mode picks one action: three beeps, or a LiveCornerOverlay step. The overlay
 * steps are hiding it, removing it and launching the intent waiting on it, posting a refresh to
 * its main handler, or refreshing it directly.
 */
package app.ui;

import android.content.Intent;
import android.media.ToneGenerator;

public final class SoundAlertTask implements Runnable {
    public final int mode;

    public SoundAlertTask(int n) {
        this.mode = n;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ToneGenerator toneGenerator = null;
                try {
                    // Each tone plays for 350 ms and the 500 ms sleep leaves about 150 ms of
                    // silence before the next one. The loop therefore blocks this thread for about
                    // 1.5 s.
                    toneGenerator = new ToneGenerator(5, 80);
                    for (int i = 0; i < 3; ++i) {
                        toneGenerator.startTone(53, 350);
                        Thread.sleep(500L);
                    }
                }
                catch (Exception exception) {
                    // Any failure, including an interrupt during the sleep, ends the beeps early;
                    // finally still releases the generator.
                    return;
                }
                finally {
                    if (toneGenerator != null) {
                        toneGenerator.release();
                    }
                }
                return;
            }
            case 1: {
                LiveCornerOverlay.hide();
                return;
            }
            case 2: {
                LiveCornerOverlay.removeOverlay();
                Intent intent = LiveCornerOverlay.pendingIntent;
                // The intent is read and cleared together, so a given intent is launched at most
                // once.
                LiveCornerOverlay.pendingIntent = null;
                if (intent == null) return;
                // When lastEventAt is set, launch only if the current time is still before it. A
                // value of 0 means no limit.
                if (LiveCornerOverlay.lastEventAt > 0L) {
                    if (System.currentTimeMillis() >= LiveCornerOverlay.lastEventAt) return;
                }
                LiveCornerOverlay.startActivitySafely(intent);
                return;
            }
            case 3: {
                // Mode 3 only hands a mode-4 task to the overlay's main handler, which then calls
                // refresh on that handler's thread.
                LiveCornerOverlay.mainHandler.post(new SoundAlertTask(4));
                return;
            }
            default: {
                LiveCornerOverlay.refresh();
                return;
            }
        }
    }
}
