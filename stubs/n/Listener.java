// A small stand-in for the media library's player listener (Listener), which is not served here.
package n;

import media.EntryMetadata;

import p.CueGroup;

public interface Listener {
    default void onPlaybackStateChanged(int state) {
    }

    default void onIsPlayingChanged(boolean playing) {
    }

    default void onPlayerError(PlaybackException error) {
    }

    default void onVideoSizeChanged(VideoSize videoSize) {
    }

    default void onCues(CueGroup cueGroup) {
    }

    default void onMediaMetadataChanged(EntryMetadata metadata) {
    }
}
