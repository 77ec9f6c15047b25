// A small stand-in for the media library's player listener as its loading-changed event sees it (typeface.Binding), which is not served here.
package typeface;

public interface Binding {
    void setValue(boolean isLoading);
}
