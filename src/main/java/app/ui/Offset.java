/*
 * Mutable float x/y pair; the no-argument constructor leaves both at zero.
 */
package app.ui;

public final class Offset {
    public float x;
    public float y;

    public Offset(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Offset() {}
}
