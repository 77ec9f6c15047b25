// A small stand-in for the media library's listener-set event (app.util.Binder), which is not served here.
package app.util;

public interface Binder {
    void attach(Object listener);
}
