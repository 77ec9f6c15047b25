/*
 * Mutable per-frame snapshot of timing, alpha, position, scale, a reset stamp, flags and a 4x4
 * matrix.
 */
package app.ui;

public final class FrameState2 {
    public long time;
    public float alpha;
    public float posX;
    public float posY;
    public float scale;
    public long resetStamp = -2305843009213693952L;
    public int flags;
    public final float[] matrix = new float[16];

    /**
     * Copies every field, writing the matrix values into this object's own array instead of
     * sharing the other's array.
     */
    public final void copyFrom(FrameState2 other) {
        this.time = other.time;
        this.alpha = other.alpha;
        this.posX = other.posX;
        this.posY = other.posY;
        this.scale = other.scale;
        this.resetStamp = other.resetStamp;
        this.flags = other.flags;
        System.arraycopy(other.matrix, 0, this.matrix, 0, 16);
    }
}
