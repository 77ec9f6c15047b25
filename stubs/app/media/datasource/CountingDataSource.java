// A small stand-in for the media library's byte-counting data source wrapper (CountingDataSource), which is not served here.
package app.media.datasource;

public final class CountingDataSource implements DataSource {
    public final DataSource upstream;

    public CountingDataSource(DataSource upstream) {
        this.upstream = upstream;
    }
}
