// A small stand-in for the list library's pending-update runner (Refresher), which is not served here.
package app.core;

public interface Refresher {
    void refresh();
}
