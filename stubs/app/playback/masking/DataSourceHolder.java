// A small stand-in for the media library's media source factory (DataSourceHolder), which is not served here:
// it carries the data source factory the player opens media items with.
package app.playback.masking;

import source.SourceFactory;

public final class DataSourceHolder {
    public final SourceFactory factory;

    public DataSourceHolder(SourceFactory factory) {
        this.factory = factory;
    }
}
