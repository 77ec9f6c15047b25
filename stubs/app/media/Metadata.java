// A small stand-in for the media library's timed metadata (app.media.Metadata), which is not served here.
package app.media;

public class Metadata {
}
