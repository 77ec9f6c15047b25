package app.ui;

/**
 * The cast screen on show: getText is its cast id, onResult(position, action) a remote play, pause,
 * seek or stop, and onDone closes it without a report.
 */
public interface ResultCallback {
    void onResult(double score, String sequence);
    void onDone();
    String getText();
}
