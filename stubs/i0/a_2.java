// A small stand-in for the media library's cues with timing (i0.a_2), which is not served here.
package i0;

import java.util.List;

public class a_2 {
    public final List cues;
    public final long startTimeUs;
    public final long durationUs;

    public a_2(List cues, long startTimeUs, long durationUs) {
        this.cues = cues;
        this.startTimeUs = startTimeUs;
        this.durationUs = durationUs;
    }
}
