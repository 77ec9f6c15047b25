// A small stand-in for the media library's media metadata (app.media.MediaMetadata2), which is not served here.
package app.media;

public class MediaMetadata2 {
}
