// A small stand-in for the media library's media item (MediaEntry), which is not served here.
package media;

public final class MediaEntry {
    public final String mediaId;
    public final ClipSettings clipping;
    public final PlaybackSettings playback;
    public final LiveSettings live;
    public final EntryMetadata metadata;
    public final RequestInfo request;

    public MediaEntry(String mediaId, ClipSettings clipping, PlaybackSettings playback, LiveSettings live,
            EntryMetadata metadata, RequestInfo request) {
        this.mediaId = mediaId;
        this.clipping = clipping;
        this.playback = playback;
        this.live = live;
        this.metadata = metadata;
        this.request = request;
    }
}
