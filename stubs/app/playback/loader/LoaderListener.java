// A small stand-in for the media library's DRM session event listener (LoaderListener), which is not served here.
package app.playback.loader;

import app.playback.masking.LoadEventInfo;

public interface LoaderListener {
    void onLoadError(int windowIndex, LoadEventInfo info, Exception error);
}
