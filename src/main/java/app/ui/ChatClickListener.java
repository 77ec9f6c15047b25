/*
 * Routes taps on the companion chat screen by mode: mode 0 starts voice input, mode 1 sends the
 * typed text, and any other mode clears the saved chat.
 */
package app.ui;

import android.view.View;

import com.dorravio.home.CompanionChatActivity;

public final class ChatClickListener implements View.OnClickListener {
    public final int mode;
    public final CompanionChatActivity activity;

    @Override
    public final void onClick(View view) {
        CompanionChatActivity instance = this.activity;
        switch (this.mode) {
            case 0:
                instance.startVoice();
                break;
            case 1:
                instance.sendQuestion(instance.inputField.getText().toString());
                break;
            default:
                // The stored history for this bot is removed first and the on-screen messages are
                // cleared next, so the screen matches what is saved.
                instance.getSharedPreferences("grokbot_companion", 0).edit().remove("chat:" + instance.botName).apply();
                instance.chatContainer.removeAllViews();
                break;
        }
    }

    public ChatClickListener(CompanionChatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
