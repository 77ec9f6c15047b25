// A small stand-in for the media library's track format (Format), which is not served here.
package app.media;

public class Format {
    /** The sample MIME type. */
    public String n_3;
}
