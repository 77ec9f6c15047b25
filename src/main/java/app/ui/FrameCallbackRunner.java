package app.ui;

import android.view.Choreographer;

/**
 * Kind 0 updates the surface size on the main thread. Any other kind unregisters the frame callback once animation has
 * stopped.
 */
public final class FrameCallbackRunner implements Runnable {
    public final int kind;
    public final FractalView owner;

    public FrameCallbackRunner(FractalView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                this.owner.updateSurfaceSize();
                break;
            }
            default: {
                FractalView view = this.owner;
                // The callback stays registered while animation continues.
                if (!view.isAnimating) {
                    Choreographer.getInstance().removeFrameCallback(view.frameCallback);
                    break;
                }
                break;
            }
        }
    }
}
