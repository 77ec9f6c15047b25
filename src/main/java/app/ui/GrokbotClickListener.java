/*
 * Click listener for three GrokbotDirectActivity controls, chosen by mode: 0 starts voice input, 1
 * sends the input field's text to askGrokBot, and any other mode clears the saved chat.
 */
package app.ui;

import android.view.View;

import app.decoder.ActionCallback;
import com.dorravio.home.GrokbotDirectActivity;

public final class GrokbotClickListener implements View.OnClickListener {
    public final int mode;
    public final GrokbotDirectActivity activity;

    public GrokbotClickListener(GrokbotDirectActivity grokbotDirectActivity, int i) {
        this.mode = i;
        this.activity = grokbotDirectActivity;
    }

    @Override
    public final void onClick(View view) {
        GrokbotDirectActivity grokbotDirectActivity = this.activity;
        switch (mode) {
            case 0:
                int i = GrokbotDirectActivity.NO_FLAGS;
                // The VoiceInput is built on the first voice click and reused afterwards, so the
                // permission check runs on the same instance each time.
                if (grokbotDirectActivity.speechInput == null) {
                    grokbotDirectActivity.speechInput = new VoiceInput(grokbotDirectActivity, "Ask Grok Bot", new ActionCallback(7, grokbotDirectActivity));
                }
                grokbotDirectActivity.speechInput.checkPermissionAndStart();
                return;
            case 1:
                grokbotDirectActivity.askGrokBot(grokbotDirectActivity.inputField.getText().toString());
                return;
            default:
                int i2 = GrokbotDirectActivity.NO_FLAGS;
                // Removes only the chat entry from the grokbot_direct preferences, then empties
                // the on-screen list so stored and shown history stay in step.
                grokbotDirectActivity.getSharedPreferences("grokbot_direct", 0).edit().remove("chat").apply();
                grokbotDirectActivity.listContainer.removeAllViews();
                return;
        }
    }
}
