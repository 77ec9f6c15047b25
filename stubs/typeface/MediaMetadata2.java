// A small stand-in for the media library's media metadata (MediaMetadata2), which is not served here.
package typeface;

public class MediaMetadata2 {
    public MediaMetadata2(MediaMetadataBuilder builder) {
    }

    public MediaMetadataBuilder buildUpon() {
        return new MediaMetadataBuilder();
    }
}
