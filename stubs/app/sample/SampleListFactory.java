// A small stand-in for the media library's track-info factory (SampleListFactory), which is not served here.
package app.sample;

import app.media.CancelableTask;

import com.google.common.collect.ImmutableList;

public interface SampleListFactory {
    ImmutableList createSampleList(int groupIndex, CancelableTask group, int[] supports);
}
