/*
 * Synthesizes a boot sound as mono float samples at 22050 per second. Callers allocate a zeroed
 * buffer with allocateSamples, then add swept tones and band-passed noise bursts into it. Every
 * add sums into the samples already there, so layered calls mix. Noise comes from the instance's
 * seeded Random, so a fresh instance replays the same noise sequence. The constructor starts a
 * background HandlerThread and binds a Handler to it.
 */
package app.ui;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Random;

/**
 * Generated boot sound: tones and filtered noise are synthesized into float
 * sample buffers at 22050 Hz.
 */
public final class BootSound {
        public final HandlerThread thread = new HandlerThread("boot-sound");
        public final HashMap cache = new HashMap<>();
        public final Random random = new Random(5919);
        public final float volume;
        public final Handler handler;

        public BootSound() {
            volume = 0.5f;
            // The thread must be started before getLooper, which returns null for an unstarted
            // thread and otherwise waits until the looper exists.
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        /** A zeroed mono render buffer of [seconds] length. */
        public static float[] allocateSamples(double seconds) {
            // Length is truncated to whole samples, e.g. 1.5 s gives 33075.
            return new float[(int) (seconds * 22050)];
        }

        /** Adds a decaying tone, optionally swept and squared, into [buffer] starting at [startSec]. */
        public static void addSweptTone(float[] buffer, double startSec, double freqFrom,
                double freqTo, double attack, double amp, double decay, boolean square) {
            // With tau a quarter of decay, the envelope has fallen to e^-4, about 2%, by the time
            // the tone ends.
            double decayTau = decay / 4;
            int begin = (int) (startSec * 22050);
            // Covers attack plus decay, e.g. 0.01 + 0.2 s gives 4630 samples; samples past the
            // buffer end are dropped by the break below.
            int duration = (int) ((attack + decay) * 22050);
            double phase = 0;
            for (int i = 0; i < duration; i++) {
                int index = begin + i;
                if (index >= buffer.length) {
                    break;
                }
                double time = (double) i / 22050;
                double freq = freqFrom;
                if (freqTo > 0) {
                    // Exponential sweep: freqFrom at t = 0 and freqTo at the tone's end, e.g. 440
                    // to 880 Hz over 1 s gives about 622 Hz at 0.5 s. A non-positive freqTo keeps
                    // the tone at freqFrom.
                    freq = freqFrom * Math.pow(freqTo / freqFrom, time / (attack + decay));
                }
                // Accumulating phase keeps the waveform continuous while the frequency changes.
                phase += 2 * Math.PI * freq / 22050;
                double wave = Math.sin(phase);
                if (square) {
                    wave = Math.signum(wave) * 0.6;
                }
                double env;
                if (time < 0) {
                    env = 0;
                } else if (time < attack) {
                    env = time / attack;
                } else {
                    env = Math.exp(-(time - attack) / decayTau);
                }
                buffer[index] += (float) (wave * amp * env);
            }
        }

        /** Adds band-passed noise into [buffer] starting at [startSec]. */
        public void addFilteredNoise(float[] buffer, double startSec, double attack, double amp,
                double decay, double highPassHz, double lowPassHz) {
            double decayTau = decay / 4;
            int begin = (int) (startSec * 22050);
            int duration = (int) ((attack + decay) * 22050);
            // One-pole coefficients alpha = exp(-2·pi·f/22050). lowState below is a low-pass of
            // white noise and highState a high-pass of that result, which leaves the band between
            // the two cutoffs.
            double alphaLow = Math.exp(-2 * Math.PI * lowPassHz / 22050);
            double alphaHigh = Math.exp(-2 * Math.PI * highPassHz / 22050);
            double lowState = 0;
            double highState = 0;
            double last = 0;
            for (int i = 0; i < duration; i++) {
                int index = begin + i;
                if (index >= buffer.length) {
                    break;
                }
                // Uniform noise in [-1, 1) from the shared Random, so consecutive calls continue
                // one sequence.
                double noise = random.nextDouble() * 2 - 1;
                lowState = lowState * alphaLow + (1 - alphaLow) * noise;
                highState = alphaHigh * (highState + lowState - last);
                last = lowState;
                double time = (double) i / 22050;
                double env;
                if (time < 0) {
                    env = 0;
                } else if (time < attack) {
                    env = time / attack;
                } else {
                    env = Math.exp(-(time - attack) / decayTau);
                }
                buffer[index] += (float) (env * (2.2 * highState * amp));
            }
        }

    }
