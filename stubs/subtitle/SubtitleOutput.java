// A small stand-in for the media library's subtitle output buffer (SubtitleOutput), which is not served here.
package subtitle;

import codec.OutputBuffer;

public abstract class SubtitleOutput extends OutputBuffer {
    public SubtitleData subtitle;
    public long offsetUs;

    @Override
    public void clear() {
        super.clear();
        subtitle = null;
    }
}
