/*
 * Contract for stepping through chunks with next() and reading each chunk's start and end times.
 */
package app.media.chunk;

import app.config.EmptyIterator;

public interface SampleIterator {

    public static final EmptyIterator EMPTY_ITERATOR = new EmptyIterator(4);


    long getChunkEndUs();

    long getChunkStartUs();

    boolean next();
}
