// A small stand-in for the media library's HTTP status error (PlaybackError), which is not served here.
package s;

import java.io.IOException;

public class PlaybackError extends IOException {
    public final int responseCode;

    public PlaybackError(int responseCode) {
        super("Response code: " + responseCode);
        this.responseCode = responseCode;
    }
}
