package app.ui;

/**
 * LiveCornerOverlay's tasks: kind 1 hides the popup; kind 3 is the AgentBoard observer, which runs
 * under the board's lock on any thread, so it only posts a refresh (kind 2) to the main thread.
 */
public final class LiveCornerTask implements Runnable {
    public final int kind;

    public LiveCornerTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                LiveCornerOverlay.hide();
                return;
            case 3:
                LiveCornerOverlay.mainHandler.post(new LiveCornerTask(2));
                return;
            default:
                LiveCornerOverlay.refresh();
                return;
        }
    }
}
