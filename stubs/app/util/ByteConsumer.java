// A small stand-in for the media library's consumer (app.util.ByteConsumer), which is not served here.
package app.util;

public interface ByteConsumer {
    void accept(Object value);
}
