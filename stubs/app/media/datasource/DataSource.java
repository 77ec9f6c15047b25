// A small stand-in for the media library's data source interface (DataSource), which is not served here.
package app.media.datasource;

public interface DataSource {
}
