// A small stand-in for the media library's media-period queue tracker (ConfigHolder), which is not served here.
package app.playback.events;

import app.playback.media.Sink;
import app.playback.masking.LoadEventInfo;

import com.google.common.collect.ImmutableList;

public class ConfigHolder {
    public ImmutableList cueList = ImmutableList.of();
    public LoadEventInfo first;
    public LoadEventInfo last;
    public Object player;
    public Sink sink;

    public static Object create(Sink player, ImmutableList queue, LoadEventInfo first, Sink sink) {
        return first;
    }

    public void update(long positionMs) {
    }
}
