// A small stand-in for the media library's codec configuration request (CodecRequest), which is not served here.
package app.config;

import app.media.Format;

public class CodecRequest {
    public Format format;
}
