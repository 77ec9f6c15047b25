/*
 * Callback interface adding onPrepared, which receives the media period that finished preparing.
 */
package app.playback.masking;

public interface PeriodCallback extends SourceCallback {
    void onPrepared(ActionHost mediaPeriod);
}
