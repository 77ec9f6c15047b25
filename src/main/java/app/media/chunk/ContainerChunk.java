/*
 * Chunk base that adds a chunk index and always passes track type 1 to BaseChunk.
 */
package app.media.chunk;

import app.media.Format;
import app.media.datasource.DataSource;
import app.media.datasource.DataSpec;

public abstract class ContainerChunk extends BaseChunk {
    public final long chunkIndex;

    public ContainerChunk(DataSource dataSource, DataSpec dataSpec, Format format, int i, Object obj, long j, long j2, long j3) {
        super(dataSource, dataSpec, 1, format, i, obj, j, j2);
        // Throws a NullPointerException at once when format is null.
        format.getClass();
        this.chunkIndex = j3;
    }
}
