/*
 * Single-method callback; implementers react in onDone, which takes no arguments.
 */
package app.ui;

public interface Notifier {
    void onDone();
}
