/*
 * Runnable that sets new fade targets on one loop's volume array, found by key in the player's
 * loopVolumes map, then schedules the fade.
 */
package app.ui;

public final class FloatArrayAdjuster implements Runnable {
    public final SoundPoolPlayer owner;
    public final String key;
    public final float dx;
    public final float dy;

    public FloatArrayAdjuster(SoundPoolPlayer player, String str, float f, float f2) {
        this.owner = player;
        this.key = str;
        this.dx = f;
        this.dy = f2;
    }

    @Override

    public final void run() {
        SoundPoolPlayer player = this.owner;
        float[] fArr = player.loopVolumes.get(this.key);
        // An unknown key or a paused player leaves every volume unchanged and schedules nothing.
        if (fArr == null || player.paused) {
            return;
        }
        SoundPoolPlayer.setTarget(fArr, this.dx, this.dy);
        player.scheduleFade();
    }
}
