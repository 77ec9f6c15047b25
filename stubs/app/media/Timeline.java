// A small stand-in for the media library's timeline (Timeline), which is not served here: an empty timeline.
package app.media;

import android.util.Pair;

public class Timeline {

    public boolean isEmpty() {
        return true;
    }

    public Window getWindow(int windowIndex, Window window) {
        return window;
    }

    public Window getWindowWithDefaultPositionUs(int windowIndex, Window window, long defaultPositionProjectionUs) {
        return getWindow(windowIndex, window);
    }

    public Pair<Object, Long> getPeriodPosition(Window window, Period period, int windowIndex, long windowPositionUs) {
        getWindow(windowIndex, window);
        return Pair.create(window.uid, windowPositionUs);
    }
}
