/*
 * Holds one decoded bitmap; release hands the buffer back to its owning decoder's free-output
 * stack.
 */
package app.decoder;

import android.graphics.Bitmap;

import codec.OutputBuffer;

/**
 * Output buffer holding a decoded image bitmap.
 */
public final class BitmapOutputBuffer extends OutputBuffer {

    public Bitmap bitmap;
    public final AsyncDecoder owner;

    public BitmapOutputBuffer(AsyncDecoder owner) {
        this.owner = owner;
    }

    @Override
    public final void release() {
        owner.releaseOutputBuffer(this);
    }
}
