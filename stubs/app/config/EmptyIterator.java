// A small stand-in for the media library's empty sample iterator (EmptyIterator), which is not served here.
package app.config;

import java.util.NoSuchElementException;

import app.media.chunk.SampleIterator;

public final class EmptyIterator implements SampleIterator {
    public final int kind;

    public EmptyIterator(int kind) {
        this.kind = kind;
    }

    @Override
    public long getChunkEndUs() {
        throw new NoSuchElementException();
    }

    @Override
    public long getChunkStartUs() {
        throw new NoSuchElementException();
    }

    @Override
    public boolean next() {
        return false;
    }
}
