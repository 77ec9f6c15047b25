// A small stand-in for the media library's playback error (PlaybackException), which is not served here.
package n;

public class PlaybackException extends Exception {
    public final String errorCodeName;

    public PlaybackException(String message, Throwable cause, String errorCodeName) {
        super(message, cause);
        this.errorCodeName = errorCodeName;
    }

    /** For example "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED". */
    public final String getErrorCodeName() {
        return errorCodeName;
    }
}
