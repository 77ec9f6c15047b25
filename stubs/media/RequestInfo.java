// A small stand-in for the media library's request metadata (RequestInfo), which is not served here.
package media;

public final class RequestInfo {
    public static final RequestInfo EMPTY = new RequestInfo();
}
