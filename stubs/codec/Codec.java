// A small stand-in for the media library's decoder interface (Codec), which is not served here.
package codec;

public interface Codec {
    Object dequeueInputBuffer();

    void setSeekTimeUs(long timeUs);

    OutputBuffer dequeueOutputBuffer();

    void flush();

    void release();
}
