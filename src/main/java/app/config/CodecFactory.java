package app.config;

import java.io.IOException;

/** Creates {@link CodecAdapter} instances. */
public interface CodecFactory {
  /** Creates a new {@link CodecAdapter}. */
  CodecAdapter createAdapter(CodecRequest codecRequest) throws IOException;
}
