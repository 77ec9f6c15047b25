/*
 * Holds a short sample array and a float gains array with separate read and write positions for a
 * RadioPlayer; both positions start at 2 and both arrays start empty.
 */
package app.ui;

import com.dorravio.home.RadioPlayer;

public final class PcmBuffer {
    public short[] samples;
    public float[] gains;
    public int writePos;
    public int readPos;
    public final RadioPlayer player;

    public PcmBuffer(RadioPlayer outer) {
        this.player = outer;
        readPos = 2;
        writePos = 2;
        samples = new short[0];
        gains = new float[0];
    }
}
