// A small stand-in for the media library's decoder info (DecoderInfo), which is not served here.
package app.config;

public class DecoderInfo {
    public String name;
}
