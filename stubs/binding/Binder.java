// A small stand-in for the media library's listener-set event (binding.Binder), which is not served here.
package binding;

public interface Binder {
    void bindTo(Object listener);
}
