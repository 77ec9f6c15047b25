// A small stand-in for the library's scale listener (app.widget.ScaleTarget), which is not served here.
package app.widget;

public interface ScaleTarget {
    void setScale(float scale);
}
