// A small stand-in for the media library's subtitle parser (SubtitleListener), which is not served here.
package subtitle;

public interface SubtitleListener {
    SubtitleData parse(byte[] data, int offset, int length) throws SubtitleDecodeException;

    void reset();
}
