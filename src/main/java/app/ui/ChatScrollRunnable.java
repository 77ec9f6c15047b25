/*
 * Runs one deferred UI step on the companion chat screen, chosen by mode: modes 0 and 1 both
 * scroll the chat view to its end, mode 2 sets the status indicator's expression to idle, and any
 * other mode sets its eyes open.
 */
package app.ui;

import com.dorravio.home.CompanionChatActivity;

public final class ChatScrollRunnable implements Runnable {
    public final int mode;
    public final CompanionChatActivity activity;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.scrollView.fullScroll(130);
                break;
            case 1:
                this.activity.scrollView.fullScroll(130);
                break;
            case 2:
                this.activity.statusIndicator.setExpression("idle");
                break;
            default:
                this.activity.statusIndicator.setEyesOpen(true);
                break;
        }
    }

    public ChatScrollRunnable(CompanionChatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
