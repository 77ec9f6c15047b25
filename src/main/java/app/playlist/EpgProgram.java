/*
 * Immutable guide entry with start and end times in epoch milliseconds and a title.
 */
package app.playlist;

public final class EpgProgram {

    public final long endTimeMs;
    public final long startTimeMs;
    public final String title;

    public EpgProgram(long j, long j2, String str) {
        this.title = str;
        this.startTimeMs = j;
        this.endTimeMs = j2;
    }
}
