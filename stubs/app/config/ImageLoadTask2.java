// A small stand-in for the media library's codec info (app.config.ImageLoadTask2), which is not served here.
package app.config;

import app.media.FormatInfo;

public class ImageLoadTask2 {
    public String type = "";

    public boolean matches(FormatInfo format, boolean strict) {
        return type.equals(format.sampleType);
    }
}
