/*
 * Holds a label, a value and a hint. A null hint is stored as an empty string, so readers of hint
 * need no null check.
 */
package app.ui;

public final class LabeledValue {
    public final String label;
    public final String value;
    public final String hint;

    public LabeledValue(String label, String value, String hint) {
        this.label = label;
        this.value = value;
        this.hint = hint == null ? "" : hint;
    }
}
