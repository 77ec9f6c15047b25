// A small stand-in for the media library's player listener (app.media.Binding), which is not served here.
package app.media;

import app.cue.CueGroup;

public interface Binding {
    void onMediaMetadata(MediaMetadata2 metadata);

    void onAudioFocusRequest(AudioFocusRequest request);

    void onCueGroup(CueGroup cues);

    void onMetadata(Metadata metadata);
}
