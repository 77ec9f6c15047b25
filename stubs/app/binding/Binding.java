// A small stand-in for the media library's player listener as its position-discontinuity event sees it (Binding), which is not served here.
package app.binding;

public interface Binding {
    void bind(int reason, ExtraParams oldPosition, ExtraParams newPosition);
}
