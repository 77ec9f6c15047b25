// A small stand-in for the media library's codec configuration request (CodecRequest), which is not served here.
package app.config;

public class CodecRequest {
    public Object format;
}
