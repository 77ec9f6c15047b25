// A small stand-in for the media library's cue encoder (CueBytes), which is not served here: it writes the
// duration and the cue count.
package app.config;

import java.nio.ByteBuffer;
import java.util.List;

public final class CueBytes {
    public static byte[] encode(long durationUs, List cues) {
        return ByteBuffer.allocate(12).putLong(durationUs).putInt(cues.size()).array();
    }
}
