// A small stand-in for the media library's event router (EventRouter), which is not served here.
package app.playback.engine;

import app.playback.events.ResultHandler;

public class EventRouter {
    public ResultHandler handler;
    public CueLoader engine;
}
