/*
 * Mutable record of an index, a time and a value; the empty constructor leaves zeros and null.
 */
package app.decoder;

public final class Slot {
    public int index;
    public Object value;
    public long timeUs;

    public Slot(int index, long timeUs, String value) {
        this.index = index;
        this.value = value;
        this.timeUs = timeUs;
    }

    public Slot() {
    }
}
