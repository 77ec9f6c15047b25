// A small stand-in for the media library's codec score provider (Filter), which is not served here.
package app.config;

public interface Filter {
    int matchesFilter(Object obj);
}
