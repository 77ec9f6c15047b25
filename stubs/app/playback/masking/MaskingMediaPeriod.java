// A small stand-in for the media library's masking media period (MaskingMediaPeriod), which is not served here.
package app.playback.masking;

import app.media.source.FrameSource;

/**
 * Stores its id, allocator and prepare position, and getTaskList returns a new empty list on each
 * call.
 */
public class MaskingMediaPeriod implements ActionHost {
    public FieldComparator id;
    public final FrameSource allocator;
    public final long offsetUs;
    public long requestedPositionUs;
    public SourceConfig mediaSource;

    public MaskingMediaPeriod(FieldComparator id, FrameSource allocator, long preparePositionUs) {
        this.id = id;
        this.allocator = allocator;
        this.offsetUs = preparePositionUs;
        this.requestedPositionUs = preparePositionUs;
    }

    public void setPeriodId(FieldComparator id) {
        this.id = id;
    }

    public void release() {
        mediaSource = null;
    }

    @Override
    public TaskList getTaskList() {
        return new TaskList();
    }
}
