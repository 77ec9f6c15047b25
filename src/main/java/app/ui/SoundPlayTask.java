/*
 * Plays one short effect for shot, on the player's main-looper handler.
 */
package app.ui;

public final class SoundPlayTask implements Runnable {
    public final SoundPoolPlayer player;
    public final String key;
    public final float v;

    public SoundPlayTask(SoundPoolPlayer p, String k, float vol) {
        player = p;
        key = k;
        v = vol;
    }

    @Override
    public final void run() {
        SoundPoolPlayer p = player;
        Integer sound = (Integer)p.loadedIds.get(key);
        // Plays only when the key has a loaded sound id, the player is enabled and not paused, and
        // activeLoops is positive and at least the number of loaded ids.
        if (sound != null && !p.paused && p.enabled && !p.paused && p.activeLoops > 0 && p.activeLoops >= p.loadedIds.size()) {
            float vol = v;
            float g = Math.max(0.0f, Math.min(1.0f, vol));
            // Volume is clamped to 0..1 and then scaled by targets[0]: 1.5 with targets[0] at 0.6
            // plays at 0.6, and a result of zero skips play.
            float vol2 = g * p.targets[0];
            if (vol2 > 0.0f) {
                p.soundPool.play(sound, vol2, vol2, 0, 0, 1.0f);
            }
        }
    }
}
