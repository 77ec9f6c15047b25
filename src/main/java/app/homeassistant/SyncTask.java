/*
 * Carries one colour push onto LightHubs' executor and calls LightBridge.setColor there.
 */
package app.homeassistant;

public final class SyncTask implements Runnable {
    public final LightBridge bridge;
    public final int accent, magenta, brightness;
    public final boolean darken;

    // background is accepted but not used
    public SyncTask(LightBridge bridge, int accent, int magenta, int background, int brightness, boolean darken) {
        this.bridge = bridge;
        this.accent = accent;
        this.magenta = magenta;
        this.brightness = brightness;
        this.darken = darken;
    }

    @Override
    public void run() {
        // Every failure is swallowed, so a failed push is dropped silently.
        try {
            bridge.setColor(accent, magenta, brightness, darken);
        } catch (Throwable ignored) {}
    }
}
