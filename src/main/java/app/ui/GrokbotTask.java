/*
 * Runs one action on the given activity, chosen by mode. Mode 0 scrolls the conversation to its
 * bottom, and modes 1 and 2 set the voice orb back to idle. Any other value adds a test greeting
 * naming the current voice to the chat and speaks it.
 */
package app.ui;

import com.dorravio.home.GrokbotDirectActivity;

public final class GrokbotTask implements Runnable {
    public final GrokbotDirectActivity activity;
    public final int mode;

    public GrokbotTask(GrokbotDirectActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // 130 is View.FOCUS_DOWN, so this jumps to the end of the scroll view.
                this.activity.scrollView.fullScroll(130);
                return;
            case 1:
            case 2:
                this.activity.voiceOrb.setExpression("idle");
                return;
            default:
                GrokbotDirectActivity activity = this.activity;
                String reply = "Ciao! Sono Grok, con la voce " + GrokbotDirectActivity.getVoiceName(activity) + ".";
                activity.addMessage("Grok Bot", reply, false, false);
                activity.speakWithGrokVoice(reply, "it", "test");
                return;
        }
    }
}
