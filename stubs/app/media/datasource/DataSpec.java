// A small stand-in for the media library's data spec (DataSpec), which is not served here.
package app.media.datasource;

public class DataSpec {
}
