// A small stand-in for the media library's media-source event listener (MediaSourceListener), which is not served here.
package app.playback.masking;

import java.io.IOException;

public interface MediaSourceListener {
    void onLoad(int windowIndex, LoadEventInfo info, MediaChunkInfo data);

    void onLoadEvent(int windowIndex, LoadEventInfo info, MediaChunkInfo data);

    void onLoadError(int windowIndex, LoadEventInfo info, MediaLoadData loadData, MediaChunkInfo data, IOException error, boolean canceled);
}
