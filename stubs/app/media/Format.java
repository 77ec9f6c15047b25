// A small stand-in for the media library's track format (Format), which is not served here.
package app.media;

public class Format {
}
