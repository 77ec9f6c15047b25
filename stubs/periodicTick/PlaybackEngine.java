// A small stand-in for the media library's player internals as its metadata renderer sees them
// (periodicTick.PlaybackEngine), which is not served here. The app's player is player.PlaybackEngine.
package periodicTick;

import spinnerIndex.ListenerSet;

import typeface.MediaMetadata2;
import typeface.MediaMetadataBuilder;

public class PlaybackEngine {
    public long positionMs;

    public final ListenerSet listeners = new ListenerSet();
    public MediaMetadata2 staticMetadata = new MediaMetadata2(new MediaMetadataBuilder());
    public MediaMetadata2 mediaMetadata = staticMetadata;

    public MediaMetadata2 buildMediaMetadata() {
        return staticMetadata;
    }

    public long position() {
        return positionMs;
    }

    public long currentPosition() {
        return positionMs;
    }

    /** Told of an audio focus change: the player command and the reason. */
    public void applyFocusChange(int playerCommand, int reason, long positionMs) {
    }
}
