package app.decoder;

import codec.CodecException;

/**
 * Thrown when an error occurs decoding image data.
 */
public final class BitmapDecodeException extends CodecException {

    /**
     * Creates an instance with the given message.
     *
     * @param message The detail message for this exception.
     */
    public BitmapDecodeException(String message) {
        super(message);
    }

    /**
     * Creates an instance with the given message and cause.
     *
     * @param message The detail message for this exception.
     * @param cause   The cause of this exception.
     */
    public BitmapDecodeException(String message, Throwable cause) {
        // AsyncDecoder stores this as its pending exception and throws it from later queue and
        // dequeue calls.
        super(message, cause);
    }

    /**
     * Creates an instance with the given cause.
     *
     * @param cause The cause of this exception.
     */
    public BitmapDecodeException(Throwable cause) {
        // Java derives the message from cause.toString().
        super(cause);
    }
}
