package app.ui;

/** A bubble or spark of the sea scene: position in cells, size (its rise speed), phase, bright flag and age in s. */
public final class Speck {
    public float x;
    public float y;
    public float size;
    public float phase;
    public boolean foreground;
    public float age;
}
