/*
 * Runs one deferred step against an AgentActivity: mode 0 scrolls the transcript to its end, and
 * any other mode re-renders the activity.
 */
package app.ui;

import com.dorravio.home.AgentActivity;

public final class AgentRunnable implements Runnable {
    public final AgentActivity activity;
    public final int mode;

    public AgentRunnable(AgentActivity agentActivity, int mode) {
        this.mode = mode;
        this.activity = agentActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AgentActivity agentActivity = this.activity;
        switch (this.mode) {
            case 0:
                // 130 is View.FOCUS_DOWN, so fullScroll moves the transcript to its bottom edge.
                agentActivity.transcriptScroll.fullScroll(130);
                return;
            default:
                int defaultMode = AgentActivity.DEFAULT_MODE;
                agentActivity.render();
                return;
        }
    }
}
