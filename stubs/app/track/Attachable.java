// A small stand-in for the media library's frame mapping function (Attachable), which is not served here.
package app.track;

public interface Attachable {
    Object apply(Object obj);
}
