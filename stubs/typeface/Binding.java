// A small stand-in for the media library's player listener as its loading-changed and hidden-list events see it (typeface.Binding), which is not served here.
package typeface;

public interface Binding {
    void setValue(boolean isLoading);

    void setHidden(java.util.List hidden);
}
