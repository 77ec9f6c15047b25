// A small stand-in for the media library's synchronous codec adapter factory (DefaultCodecFactory), which is not served here.
package app.config;

import java.io.IOException;

public class DefaultCodecFactory implements CodecFactory {
    public final int kind;

    public DefaultCodecFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public CodecAdapter createAdapter(CodecRequest request) throws IOException {
        throw new IOException("no MediaCodec adapter here");
    }
}
