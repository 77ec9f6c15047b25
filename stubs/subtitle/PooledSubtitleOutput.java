// A small stand-in for the media library's pooled subtitle output buffer (PooledSubtitleOutput), which is not served here.
package subtitle;

import app.decoder.AsyncDecoder;

public final class PooledSubtitleOutput extends SubtitleOutput {
    public final AsyncDecoder owner;

    public PooledSubtitleOutput(AsyncDecoder owner) {
        this.owner = owner;
    }

    @Override
    public void release() {
        owner.releaseOutputBuffer(this);
    }
}
