/*
 * Calls moveClock on the dream and then fades its clockView to full opacity over 1200 ms. Both
 * mode branches run the same steps, so every mode value gives the same result.
 */
package app.ui;

import com.dorravio.home.ClockDream;

/** Moves the dream's clock and fades it back in. */
public final class ClockFadeIn implements Runnable {
    public final ClockDream dream;

    public final int mode;

    public ClockFadeIn(ClockDream task, int value) {
        this.mode = value;
        this.dream = task;
    }

    @Override
    public final void run() {
        ClockDream dream = this.dream;
        switch (mode) {
            case 0:
                int i = ClockDream.UNSET;
                // The move happens before the fade starts, so the clock fades in at its new
                // position.
                dream.moveClock();
                dream.clockView.animate().alpha(1.0f).setDuration(1200L).start();
                break;
            default:
                int i2 = ClockDream.UNSET;
                dream.moveClock();
                dream.clockView.animate().alpha(1.0f).setDuration(1200L).start();
                break;
        }
    }
}
