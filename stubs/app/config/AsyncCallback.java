// A small stand-in for the media library's asynchronous codec callback thread supplier (AsyncCallback), which is not served here.
package app.config;

public class AsyncCallback {
    public final int trackType;
    public final int index;

    public AsyncCallback(int trackType, int index) {
        this.trackType = trackType;
        this.index = index;
    }
}
