package app.ui;

/**
 * Frame state: the last four timestamps, a counter, a label and the last time.
 */
public final class FrameState {

    public final long[] launchTimes = new long[4];
    /**
     * -2^62 leaves room to subtract it from any non-negative time without overflow.
     */
    public long lastTime = -4611686018427387904L;
    public int launchIndex;
    public String lastKey;
}
