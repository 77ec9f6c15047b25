/*
 * Packs several sample buffers into one by copying each appended buffer's remaining bytes onto
 * this buffer's data. The first frame supplies the timestamp n_3 and sets i to 1 if it carries
 * flag 1, and every append records its timestamp as lastTimeUs. e() also zeroes frameCount after
 * the parent's e().
 */
package app.config;

import java.nio.ByteBuffer;

import q.a_2;

import t.f_2;

// Buffer for storing multiple sample buffers as a single buffer.
public final class PackedInputBuffer extends f_2 {
    public int maxFrames;
    public long lastTimeUs;
    public int frameCount;

  private static final int MAX_SAMPLE_SIZE_BYTES = 3072000;
  @Override
  public void e() {
    super.e();
    frameCount = 0;
  }

  public boolean append(f_2 buffer) {
    a_2.d(!buffer.c(1073741824));
    a_2.d(!buffer.c(268435456));
    a_2.d(!buffer.c(4));
    // Limits apply only once a frame is held: after that, a buffer is refused when frameCount has
    // reached maxFrames or the packed size would pass 3072000 bytes. The first buffer is always
    // accepted, even if it alone is larger.
    if (hasData()) {
      if (frameCount >= maxFrames) {
        return false;
      }
      if (buffer.l != null && this.l != null) {
        int currentPos = this.l.position();
        if (currentPos + buffer.l.remaining() > MAX_SAMPLE_SIZE_BYTES) {
          return false;
        }
      }
    }

    frameCount++;

    if (frameCount == 1) {
        n_3 = buffer.n_3;
        if (buffer.c(1)) {
            i = 1;
        }
    }
    ByteBuffer frameBuffer = buffer.l;
    if (frameBuffer != null) {
      g(frameBuffer.remaining());
      l.put(frameBuffer);
    }
    lastTimeUs = buffer.n_3;
    return true;
  }

  public boolean hasData() {
    return frameCount > 0;
  }

  public PackedInputBuffer(int paddingSize) {
    super(paddingSize);
  }
}
