// A small stand-in for the media library's analytics playback state (RenderState), which is not served here.
package app.render;

import app.media.PlaybackException;

public class RenderState {
    public PlaybackException playbackError;
    public int x;
    public int y;
    public int loadDataType;
}
