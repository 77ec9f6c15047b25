// A small stand-in for the media library's media metadata builder (MediaMetadataBuilder), which is not served here.
package typeface;

public class MediaMetadataBuilder {
}
