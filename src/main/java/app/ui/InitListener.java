/*
 * Handles text-to-speech engine start-up for four owners, chosen by kind, with target cast to that
 * owner. A status of 0 (TextToSpeech.SUCCESS) makes the owner's engine use the app's current
 * locale tag and marks it ready. The office screen and the link service then speak text queued
 * while the engine was starting.
 */
package app.ui;

import android.speech.tts.TextToSpeech;

import com.dorravio.home.AskActivity;
import com.dorravio.home.GrokbotDirectActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.OfficeActivity;

import java.util.Locale;

public final class InitListener implements TextToSpeech.OnInitListener {
    /**
     * Picks the owner branch in onInit; target must be of the type that branch casts to.
     */
    public final int kind;
    public final Object target;

    public InitListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.speech.tts.TextToSpeech.OnInitListener
    public final void onInit(int status) {
        boolean ready = false;
        switch (this.kind) {
            case 0: {
                int mode = AskActivity.DEFAULT_MODE;
                AskActivity askActivity = (AskActivity) this.target;
                // Any nonzero status leaves speaking disabled and the language unset.
                if (status == 0) {
                    ready = true;
                }
                askActivity.speakEnabled = ready;
                if (ready) {
                    askActivity.tts.setLanguage(Locale.forLanguageTag(MainActivity.currentLocaleTag(askActivity)));
                    return;
                }
                return;
            }
            case 1: {
                GrokbotDirectActivity grokbotDirectActivity = (GrokbotDirectActivity) this.target;
                // Ready is set only while the activity still holds its engine; on failure ttsReady
                // keeps its old value.
                if (status == 0 && grokbotDirectActivity.tts != null) {
                    grokbotDirectActivity.tts.setLanguage(Locale.forLanguageTag(MainActivity.currentLocaleTag(grokbotDirectActivity)));
                    grokbotDirectActivity.ttsReady = true;
                    return;
                } else {
                    int flags = GrokbotDirectActivity.NO_FLAGS;
                    return;
                }
            }
            case 2: {
                OfficeActivity officeActivity = (OfficeActivity) this.target;
                if (status == 0 && officeActivity.tts != null) {
                    officeActivity.tts.setLanguage(Locale.forLanguageTag(MainActivity.currentLocaleTag(officeActivity)));
                    officeActivity.ttsReady = true;
                    // Speech queued before start-up is spoken once, and the queue slot is then
                    // cleared.
                    if (officeActivity.pendingSpeech != null) {
                        officeActivity.speak(officeActivity.pendingSpeech);
                    }
                    officeActivity.pendingSpeech = null;
                    return;
                }
                String[] words = OfficeActivity.PROVIDER_IDS;
                return;
            }
            default: {
                LinkService linkService = (LinkService) this.target;
                if (status == 0) {
                    ready = true;
                }
                linkService.ttsReady = ready;
                // Queue mode 1 (QUEUE_ADD) appends the label with utterance id "otv-notify"; a
                // label waiting on a failed engine stays pending.
                if (ready && linkService.pendingLabel != null) {
                    linkService.tts.speak(linkService.pendingLabel, 1, null, "otv-notify");
                    linkService.pendingLabel = null;
                    return;
                }
                return;
            }
        }
    }
}
