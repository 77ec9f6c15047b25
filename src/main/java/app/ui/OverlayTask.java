/*
 * Runs one of two steps on a SaverBridge's controller, chosen by kind: kind 0 captures frame 0,
 * any other kind brings the web view to full opacity and removes the clock overlay.
 */
package app.ui;

public final class OverlayTask implements Runnable {
    public final int kind;
    public final SaverBridge bridge;

    public OverlayTask(SaverBridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.bridge.controller.captureFrame(0);
                break;
            default:
                SaverController c = this.bridge.controller;
                // Skipped once the controller is destroyed, has no web view, or uses a native
                // clock; the overlay is paused before removal and its field nulled, so a repeat
                // run finds nothing to remove.
                if (!c.destroyed && c.webView != null && c.nativeClock == null) {
                    c.webView.setAlpha(1.0f);
                    if (c.clockOverlay != null) {
                        c.clockOverlay.pause();
                        c.container.removeView(c.clockOverlay);
                        c.clockOverlay = null;
                    }
                }
                break;
        }
    }
}
