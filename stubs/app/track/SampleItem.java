// A small stand-in for the media library's selectable track (SampleItem), which is not served here.
package app.track;

import app.media.CancelableTask;

public class SampleItem {
    public final int groupIndex;
    public final CancelableTask group;
    public final int trackIndex;
    public final SampleSource source;
    public final int support;

    public SampleItem(int groupIndex, CancelableTask group, int trackIndex, SampleSource source, int support) {
        this.groupIndex = groupIndex;
        this.group = group;
        this.trackIndex = trackIndex;
        this.source = source;
        this.support = support;
    }
}
