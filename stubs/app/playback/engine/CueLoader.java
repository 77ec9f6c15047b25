// A small stand-in for the media library's analytics collector owner (CueLoader), which is not served here.
package app.playback.engine;

import app.playback.events.ResultHandler;

public class CueLoader {
    public ResultHandler resultHandler;
}
