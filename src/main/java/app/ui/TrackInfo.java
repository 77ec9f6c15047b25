/*
 * Immutable description of one track: its duration in milliseconds, title, artist and URI, all
 * fixed at construction.
 */
package app.ui;

public final class TrackInfo {
    public final long durationMs;
    public final String title;
    public final String artist;
    public final String uri;

    public TrackInfo(long durationMs, String title, String artist, String uri) {
        this.title = title;
        this.artist = artist;
        this.durationMs = durationMs;
        this.uri = uri;
    }
}
