/*
 * Relays Android speech recognition callbacks to the VoiceInput controller's result sink. Partial
 * results show the first non-blank entry. Final results and errors first destroy the recognizer
 * and then report to the sink. These three callbacks do nothing while the controller's recognizer
 * is null, and the other listener callbacks are empty.
 */
package app.ui;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.Collections;
import java.util.List;

public final class VoiceRecognitionListener implements RecognitionListener {
    public final VoiceInput controller;

    public VoiceRecognitionListener(VoiceInput voiceInput) {
        this.controller = voiceInput;
    }

    @Override
    public final void onPartialResults(Bundle bundle) {
        List<String> list = bundle == null ? Collections.emptyList() : VoiceInput.filterNonBlank(bundle.getStringArrayList("results_recognition"));
        // Partials are dropped when there is no recognizer or when no non-blank entry came back.
        if ((SpeechRecognizer) this.controller.recognizer != null && !list.isEmpty()) {
            ((VoiceResultSink) this.controller.listener).showPartial(list.get(0));
        }
    }

    @Override
    public final void onResults(Bundle bundle) {
        if ((SpeechRecognizer) this.controller.recognizer == null) {
            return;
        }
        List<String> list = bundle == null ? Collections.emptyList() : VoiceInput.filterNonBlank(bundle.getStringArrayList("results_recognition"));
        // The recognizer is destroyed before the sink is told, whether or not any text was
        // recognised.
        this.controller.destroyRecognizer();
        VoiceResultSink sink = (VoiceResultSink) this.controller.listener;
        if (!list.isEmpty()) {
            sink.showResults(list);
        } else {
            sink.showError("I didn't catch that. Try again or type.");
        }
    }

    @Override
    public final void onError(int n) {
        if ((SpeechRecognizer) this.controller.recognizer == null) {
            return;
        }
        this.controller.destroyRecognizer();
        // Codes 6 and 7, SpeechRecognizer's speech timeout and no match, get the same retry
        // message as an empty result. Code 9 gets a microphone permission message. Any other code
        // is shown by number; for example, code 2 gives "Voice error 2. Try again or type."
        String message = n == 6 || n == 7 ? "I didn't catch that. Try again or type." : (n == 9 ? "The microphone permission is off for DorraVio." : "Voice error " + n + ". Try again or type.");
        ((VoiceResultSink) this.controller.listener).showError(message);
    }

    @Override
    public final void onReadyForSpeech(Bundle bundle) {
    }

    @Override
    public final void onBeginningOfSpeech() {
    }

    @Override
    public final void onRmsChanged(float f) {
    }

    @Override
    public final void onBufferReceived(byte[] byArray) {
    }

    @Override
    public final void onEndOfSpeech() {
    }

    @Override
    public final void onEvent(int n, Bundle bundle) {
    }
}
