/*
 * Immutable holder for one label string.
 */
package app.playlist;

public final class LabelHolder {

    public final String label;

    public LabelHolder(String str) {
        this.label = str;
    }
}
