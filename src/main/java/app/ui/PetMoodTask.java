/*
 * Delayed reset posted by PetTicker. Mode 0 recentres the orb's offset, and any other mode
 * restores its eye scale to 1, undoing the earlier setOffset or setEyeScale(0.5f).
 */
package app.ui;

public final class PetMoodTask implements Runnable {
    public final int mode;
    public final PetTicker ticker;

    public PetMoodTask(PetTicker petTicker, int mode) {
        this.mode = mode;
        this.ticker = petTicker;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.ticker.pet.orb.setOffset(0.0f, 0.0f);
                return;
            default:
                this.ticker.pet.orb.setEyeScale(1.0f);
                return;
        }
    }
}
