/*
 * Base for media chunk loads that fixes at construction the request's data spec, track type,
 * format, selection reason and data, and start and end times. The given data source is wrapped in
 * a CountingDataSource so subclasses read through the wrapper. Each chunk takes a fresh uid from
 * the shared MediaLoadData.loadIdSource counter.
 */
package app.media.chunk;

import app.media.Format;
import app.media.datasource.CountingDataSource;
import app.media.datasource.DataSource;
import app.media.datasource.DataSpec;
import app.media.source.Chunk;
import app.playback.masking.MediaLoadData;

public abstract class BaseChunk implements Chunk {
    public final CountingDataSource dataSource;
    public final DataSpec dataSpec;
    public final long endTimeUs;
    public final long startTimeUs;
    public final int trackSelectionReason;
    public final Object trackSelectionData;
    public final int trackType;
    public final Format trackFormat;
    public final long uid;

    public BaseChunk(DataSource dataSource2, DataSpec dataSpec2, int i, Format format, int i2, Object obj, long j, long j2) {
        this.dataSource = new CountingDataSource(dataSource2);
        this.dataSpec = dataSpec2;
        this.trackType = i;
        this.trackFormat = format;
        this.trackSelectionReason = i2;
        this.trackSelectionData = obj;
        this.startTimeUs = j;
        this.endTimeUs = j2;
        this.uid = MediaLoadData.loadIdSource.getAndIncrement();
    }
}
