// A small stand-in for the media library's load-event data (MediaLoadData), which is not served here.
package app.playback.masking;

import java.util.concurrent.atomic.AtomicLong;

public class MediaLoadData {
    public static final AtomicLong loadIdSource = new AtomicLong();
}
