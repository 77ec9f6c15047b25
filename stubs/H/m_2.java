// A small stand-in for the media library's track-info factory of its track selector (H.m_2), which is not served here.
package H;

import com.google.common.collect.ImmutableList;

public interface m_2 {
    ImmutableList d(int rendererIndex, n.Y_2 group, int[] support);
}
