// A small stand-in for the media library's asynchronous codec adapter factory (AsyncCodecFactory), which is not served here.
package app.config;

import java.io.IOException;

public class AsyncCodecFactory implements CodecFactory {
    public AsyncCallback primaryCallback;
    public AsyncCallback secondaryCallback;
    public boolean enabled;

    @Override
    public CodecAdapter createAdapter(CodecRequest request) throws IOException {
        throw new IOException("no MediaCodec adapter here");
    }
}
