// A small stand-in for the media library's decode thread (DecodeThread), which is not served here.
package codec;

import app.decoder.AsyncDecoder;

public final class DecodeThread extends Thread {
    public final AsyncDecoder decoder;

    public DecodeThread(AsyncDecoder decoder) {
        super("AsyncDecoder");
        this.decoder = decoder;
    }

    @Override
    public void run() {
        try {
            while (decoder.decodeLoop()) {
                // Loops until released or failed.
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
