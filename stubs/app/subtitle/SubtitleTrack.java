// A small stand-in for the media library's subtitle transcoding track output (SubtitleTrack), which is not served here.
package app.subtitle;

import java.util.ArrayList;
import java.util.List;

public class SubtitleTrack {
    public Object encoder = new Object();
    public final List<SubtitleCue> cues = new ArrayList<>();
    public long seekTime = -9223372036854775807L;
    public final List<SubtitleCue> written = new ArrayList<>();

    public void write(SubtitleCue cue) {
        written.add(cue);
    }
}
