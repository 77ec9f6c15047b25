// A small stand-in for the media library's format as codec matching sees it (FormatInfo), which is not served here.
package app.media;

public class FormatInfo {
    public String sampleType = "";
}
