// A small stand-in for the media library's listener-set event (spinnerIndex.Binder), which is not served here.
package spinnerIndex;

public interface Binder {
    void dispatch(Object listener);
}
