// A small stand-in for the media library's data source factory (SourceFactory), which is not served here.
package source;

import app.source.DataSource;

public interface SourceFactory {
    DataSource create();
}
