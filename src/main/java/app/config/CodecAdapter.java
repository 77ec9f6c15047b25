package app.config;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;

import J.m_2;

import t.b_2;

/**
 * Abstracts {@link MediaCodec} interactions.
 */
public interface CodecAdapter {

  // Flushing

  /** Flushes the underlying {@link MediaCodec}. */
  void flush();

  // Start / stop / release

  /**
   * Releases the adapter and the underlying {@link MediaCodec}.
   *
   * <p>This should be called when the object is no longer needed.
   */
  void release();

  // Getting buffers
  /**
   * Returns the input buffer index.
   *
   * @see MediaCodec#dequeueInputBuffer(long)
   */
  int dequeueInputBufferIndex();

  /**
   * Returns the output buffer index.
   *
   * @see MediaCodec#dequeueOutputBuffer(android.media.MediaCodec.BufferInfo, long)
   */
  int dequeueOutputBufferIndex(MediaCodec.BufferInfo bufferInfo);

  /**
   * Returns the {@link MediaFormat} of the underlying {@link MediaCodec}.
   *
   * @see MediaCodec#getOutputFormat()
   */
  MediaFormat getOutputFormat();

  /**
   * Returns the {@link ByteBuffer} input buffer.
   *
   * @see MediaCodec#getInputBuffer(int)
   */
  ByteBuffer getInputBuffer(int index);

  /**
   * Returns the {@link ByteBuffer} output buffer.
   *
   * @see MediaCodec#getOutputBuffer(int)
   */
  ByteBuffer getOutputBuffer(int index);

  // Releasing buffers

  /**
   * Releases the output buffer, and optionally renders it.
   *
   * @see MediaCodec#releaseOutputBuffer(int, boolean)
   */
  void releaseOutputBuffer(int index, boolean render);

  // Input buffer availability

  /**
   * Queues input data to the underlying {@link MediaCodec}.
   */
  void queueInputBuffer(int index, b_2 info, long presentationTimeUs, int flags);

  // Manually timestamping the frames

  /** Sets the output timestamp for the buffer at {@code index}. */
  void setOutputTimestamp(int index, long timeUs);

  // Render listener

  /**
   * @see MediaCodec#setOnFrameRenderedListener(MediaCodec.OnFrameRenderedListener, Handler)
   */
  void setOnFrameRenderedListener(m_2 listener, Handler handler);

  // Generic operations

  /**
   * Sets the output surface.
   */
    void setOutputSurface(Surface surface);

  /**
   * @see MediaCodec#setVideoScalingMode(int)
   */
    void setVideoScalingMode(int mode);

  /**
   * @see MediaCodec#setParameters(Bundle)
   */
    void setParameters(Bundle params);

    /**
     * Same as queueInputBuffer, but takes an offset in place of the b_2 info and queues through
     * the secure path.
     */
    void queueSecureInputBuffer(
        int index, int offset, long presentationTimeUs, int flags);

  /** Returns {@code false} unless overridden. */
  default boolean supportsSecure(SecurityConfig config) {
    // Callers holding a SecurityConfig can check this before queueing secure input; an adapter
    // that does not override it reports no support.
    return  false;
  }

}
