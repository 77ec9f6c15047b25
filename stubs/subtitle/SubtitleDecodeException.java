// A small stand-in for the media library's subtitle decoder exception (SubtitleDecodeException), which is not served here.
package subtitle;

import codec.CodecException;

public class SubtitleDecodeException extends CodecException {
    public SubtitleDecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
