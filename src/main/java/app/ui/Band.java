package app.ui;

/**
 * A large sprite of the sea scene, in grid cells: position, size, direction, its vertical push
 * away from other sprites (bob), and whether it stays put when sprites push apart.
 */
public final class Band {
    public float x;
    public float y;
    public final float width;
    public final float height;
    public int dir;
    public float bob;
    public boolean fixed;

    public Band(float x, float y, float width, float height, int dir) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.dir = dir;
    }
}
