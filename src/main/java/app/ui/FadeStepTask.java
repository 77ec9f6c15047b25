/*
 * Runnable that switches a SoundPoolPlayer's enabled state and starts a fade toward full or silent
 * volume; it does nothing while the player is paused.
 */
package app.ui;

public final class FadeStepTask implements Runnable {
    public final SoundPoolPlayer owner;
    public final boolean enabled;
    public final float target;

    public FadeStepTask(SoundPoolPlayer player, boolean z, float f) {
        this.owner = player;
        this.enabled = z;
        this.target = f;
    }

    @Override

    public final void run() {
        SoundPoolPlayer player = this.owner;
        if (player.paused) {
            return;
        }
        player.enabled = this.enabled;
        // Loops restart only when at least one is active and the active count has reached the
        // number of loaded ids.
        if (player.enabled && !player.paused && player.activeLoops > 0 && player.activeLoops >= player.loadedIds.size()) {
            player.startLoops();
        }
        SoundPoolPlayer.setTarget(player.targets, player.enabled ? 1.0f : 0.0f, this.target);
        player.scheduleFade();
    }
}
