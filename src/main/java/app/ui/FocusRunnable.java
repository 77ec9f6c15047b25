/*
 * Calls requestFocus on the stored view when run; a mode of 0 and any other mode lead to the same
 * call.
 */
package app.ui;

import android.view.View;

public final class FocusRunnable implements Runnable {
    public final int mode;
    public final View view;

    public FocusRunnable(View view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.view.requestFocus();
                return;
            default:
                this.view.requestFocus();
                return;
        }
    }
}
