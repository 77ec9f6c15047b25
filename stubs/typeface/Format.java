// A small stand-in for the media library's track format (typeface.Format), which is not served here.
package typeface;

public class Format {
    public int cryptoType;
    public long subsampleOffsetUs = Long.MAX_VALUE;
}
