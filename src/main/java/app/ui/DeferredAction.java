package app.ui;

/**
 * Deferred page-bar actions: mode 0 opens the remote page, mode 1 goes to the
 * previous page, any other mode to the next page.
 */
public final class DeferredAction implements Runnable {

    public final int mode;
    public final PageBar owner;

    public DeferredAction(PageBar owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override public void run() {
        // Every mode other than 0 and 1 goes forward.
        switch (mode) {
            case 0:
                owner.host.view.setWidgetPage(0, "remote");
                break;
            case 1:
                owner.previousPage();
                break;
            default:
                owner.nextPage();
                break;
        }
    }
}
