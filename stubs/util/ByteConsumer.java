// A small stand-in for the media library's consumer (util.ByteConsumer), which is not served here.
package util;

public interface ByteConsumer {
    void accept(Object value);
}
