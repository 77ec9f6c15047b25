// A small stand-in for the media library's DRM event dispatcher entry (LoaderCallbacks), which is not served here.
package app.playback.loader;

import app.playback.masking.LoadEventInfo;

public class LoaderCallbacks {
    public int eventId;
    public LoadEventInfo info;
}
