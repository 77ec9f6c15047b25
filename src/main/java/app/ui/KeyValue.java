/*
 * Holds one key and one value, each fixed by the constructor.
 */
package app.ui;

/** Pair of two strings. */
public final class KeyValue {
    public final String key;
    public final String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
