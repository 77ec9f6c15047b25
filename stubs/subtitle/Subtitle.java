// A small stand-in for the media library's decoded subtitle (Subtitle), which is not served here.
package subtitle;

import java.util.List;

import p.Cue;

public interface Subtitle {
    int getCueIndex(long timeUs);

    long getEventTime(int index);

    List<Cue> getCues(long timeUs);

    int getEventCount();
}
