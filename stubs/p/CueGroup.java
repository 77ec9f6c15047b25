// A small stand-in for the media library's group of current cues (CueGroup), which is not served here.
package p;

import com.google.common.collect.ImmutableList;

public final class CueGroup {
    public static final CueGroup EMPTY = new CueGroup(ImmutableList.of(), 0L);

    public final ImmutableList<Cue> cues;
    public final long presentationTimeUs;

    public CueGroup(ImmutableList<Cue> cues, long presentationTimeUs) {
        this.cues = cues;
        this.presentationTimeUs = presentationTimeUs;
    }
}
