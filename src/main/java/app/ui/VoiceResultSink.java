/*
 * Receives the outcomes of a voice input: an error message, the final results, or partial text.
 */
package app.ui;

import java.util.List;

public interface VoiceResultSink {
    void showError(String message);

    void showResults(List results);

    void showPartial(String text);
}
