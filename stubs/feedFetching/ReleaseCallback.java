// A small stand-in for the media library's audio sink config told on release (feedFetching.ReleaseCallback), which is not served here.
package feedFetching;

public class ReleaseCallback {
}
