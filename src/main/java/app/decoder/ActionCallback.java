package app.decoder;

import app.ui.VoiceResultSink;

import com.dorravio.home.CastPlayerActivity;
import com.dorravio.home.GrokbotDirectActivity;
import com.dorravio.home.OfficeActivity;

import java.util.List;

import player.PlaybackEngine;

/**
 * Holds the screen that made it; kind picks what it answers for that screen. Kind 5 is the cast
 * player's filter overlay asking whether playback runs. Kinds 7 (Grok Bot direct) and 8 (Office)
 * receive the voice input's outcome: the text heard is asked or submitted, a message is shown.
 */
public final class ActionCallback implements VoiceResultSink {
    public final int kind;
    public final Object activity;
    /** The spring animators' frame-loop registry that FrameDispatcher's other kinds step. */
    public Object animationHandler;

    public ActionCallback(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }

    /** Kind 5: true while the cast player plays; false once it is released. */
    public final boolean isPlaying() {
        switch (kind) {
            case 5: {
                PlaybackEngine player = ((CastPlayerActivity) activity).player;
                return player != null && player.isPlaying();
            }
            default:
                return false;
        }
    }

    @Override
    public final void showResults(List results) {
        String heard = (String) results.get(0);
        switch (kind) {
            case 7:
                ((GrokbotDirectActivity) activity).askGrokBot(heard);
                return;
            case 8:
                ((OfficeActivity) activity).submit(heard);
                return;
            default:
                return;
        }
    }

    @Override
    public final void showError(String message) {
        if (message == null) return;
        switch (kind) {
            case 7:
                ((GrokbotDirectActivity) activity).addMessage("DorraVio", message, false, false);
                return;
            case 8:
                ((OfficeActivity) activity).showStatus(message);
                return;
            default:
                return;
        }
    }

    @Override
    public final void showPartial(String text) {
        if (text == null || text.isEmpty()) return;
        switch (kind) {
            case 7:
                ((GrokbotDirectActivity) activity).inputField.setHint(text);
                return;
            case 8:
                ((OfficeActivity) activity).input.setHint(text);
                return;
            default:
                return;
        }
    }
}
