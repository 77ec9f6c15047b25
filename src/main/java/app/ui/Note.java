package app.ui;

/**
 * A note of the aquarium sequencer: synth channel (layer 0..3), start time, frequency, end of its
 * sustain after the start (duration), level (gain), waveform (harmonic: 1 triangle, 2 saw, 3 square,
 * else sine), attack (jitter) and release (decay) in s, optional frequencies stepped every 20 ms; or a
 * marker for the start of a zone.
 */
public final class Note {
    public int layer;
    public double time;
    public double frequency;
    public double duration;
    public double gain;
    public int harmonic;
    public double jitter;
    public double decay;
    public double[] frequencies;
    public boolean marker;
    public int zone;
}
