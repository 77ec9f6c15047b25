// A small stand-in for the media library's encoded cue sample (SubtitleCue), which is not served here.
package app.subtitle;

public class SubtitleCue {
    public final long startTime;
    public final byte[] data;

    public SubtitleCue(long startTime, byte[] data) {
        this.startTime = startTime;
        this.data = data;
    }
}
