package app.ui;

/**
 * Scores arrive with their sequence, and onDone marks the end.
 */
public interface ResultCallback {
    void onResult(double score, String sequence);
    void onDone();
    String getText();
}
