// A small stand-in for the media library's analytics-listener holder (ImageLoadTask), which is not served here.
package app.image;

import app.playback.engine.EventRouter;

public class ImageLoadTask {
    public EventRouter source;
}
