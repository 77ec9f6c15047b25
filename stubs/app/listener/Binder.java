// A small stand-in for the media library's listener-set event (app.listener.Binder), which is not served here.
package app.listener;

public interface Binder {
    void applyBinding(Object listener);
}
