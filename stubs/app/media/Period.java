// A small stand-in for the media library's timeline period (Period), which is not served here.
package app.media;

public class Period {
    public long durationUs = -9223372036854775807L;
    public long positionInWindowUs;
}
