// A small stand-in for the media library's subtitle input buffer (SubtitleInput), which is not served here.
package subtitle;

import codec.InputBuffer;

public class SubtitleInput extends InputBuffer {
    public long offsetUs;

    public SubtitleInput(int bufferReplacementMode) {
        super(bufferReplacementMode);
    }
}
