/*
 * Declares callbacks for codec buffer availability and format changes, together with flush,
 * parameter and input-queueing operations.
 */
package app.config;

import android.os.Bundle;

import t.b_2;

public interface CodecCallbackSink {

  void onInputBufferAvailable();

  void onOutputBufferAvailable();

  void onOutputFormatChanged();

  void flush();

  void setParameters(Bundle params);

  void queueInputBuffer(
      int index, b_2 info, long presentationTimeUs, int flags);

  void queueSecureInputBuffer(
      int index, int offset, long presentationTimeUs, int flags);
}
