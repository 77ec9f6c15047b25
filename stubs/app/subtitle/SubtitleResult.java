// A small stand-in for the media library's decoded cues with their timing (app.subtitle.SubtitleResult), which is not served here.
package app.subtitle;

import com.google.common.collect.ImmutableList;

public class SubtitleResult {
    public long startTime;
    public long duration;
    public ImmutableList cues = ImmutableList.of();
}
