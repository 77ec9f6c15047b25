// A small stand-in for the media library's metadata decoder factory (MetadataDecoderFactory), which is not served here:
// it knows no metadata format.
package app.metadata;

import typeface.Format;

public class MetadataDecoderFactory {
    public static final MetadataDecoderFactory DEFAULT = new MetadataDecoderFactory();

    public boolean supportsFormat(Format format) {
        return false;
    }

    public arrays.IntArrays createDecoder(Format format) {
        throw new IllegalArgumentException("no metadata decoder");
    }
}
