package app.ui;

// FFT radix-2 su 1024 campioni: livelli di bassi/medi/alti/totale, beat
// e 16 bande logaritmiche, pubblicati in un buffer circolare di frame
public final class SpectrumAnalyzer {

	private static final int FFT = 1024;           // finestra
	/**
	 * 512 is also FFT/2, the number of bins up to Nyquist.
	 */
	private static final int ROWS = 512;           // frame nel buffer circolare, e bin utili
	private static final int WINDOW = FFT / 2;     // avanzamento della finestra
	private static final int COLS = 16;            // bande logaritmiche
	public final Object lock = new Object();
	public final float[] samples = new float[FFT];
	public int writeIndex;
	public long sampleCount;
	public final float[] real = new float[FFT];
	public final float[] imag = new float[FFT];
	public final float[] hannWindow = new float[FFT];
	public int sampleRate = 44100;
	public final FrameState2[] frames = new FrameState2[ROWS];
	public volatile int latestFrame = -1;					// -1 = nessun frame ancora
	public volatile long timeOffset;				// orario di riferimento in µs
	public int frameCount;										//fotogrammi totali
	// livelli 0..1
	public float bassLevel;
	public float lowMidLevel;
	public float trebleLevel;
	public float overallLevel;
	public float fluxAverage;
	public int beats;
	// picchi che decadono, per normalizzare i livelli
	public float bassEnv = 0.0001f;
	public float lowMidEnv = 0.0001f;
	public float trebleEnv = 0.0001f;
	public float overallEnv = 0.0001f;
	public final float[] bandSmooth = new float[COLS];
	public final float[] bandPeak = new float[COLS];
	public float peakFlux = 0.0001f;
	public final float[] prevMags = new float[32];
	/**
	 * MIN_VALUE/4 lets time - lastBeat avoid overflow, so the first beat is not blocked.
	 */
	public long lastBeat = Long.MIN_VALUE / 4;
	// bin FFT di inizio e fine di ogni banda
	public final int[] binStart = new int[COLS];
	public final int[] binEnd = new int[COLS];

	public SpectrumAnalyzer() {	// prepara i buffer
		for (int i = 0; i < FFT; i++) {
			hannWindow[i] = (float)(0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FFT - 1)));
		}
		for (int i = 0; i < ROWS; i++) {
			frames[i] = new FrameState2();
		}
		for (int i = 0; i < COLS; i++) {
			bandPeak[i] = 0.0001f;
		}
		setSampleRate(44100);
	}

	// segue il bersaglio: salita rapida, discesa lenta
	public static float smooth(float c, float t, float d) {
		// d is in seconds and the step is capped at 1. At 44100 Hz, d≈0.0116, so a rise covers 77%
		// of the gap and a fall covers 6.4%.
		float k = t > c ? 0.015f : 0.18f;
		return c + (t - c) * Math.min(1, d / k);
	}

	// frame sintetico, oscillazioni lente in funzione del tempo
	public static void fillSyntheticFrame(long time, FrameState2 fs) {
		double t = time / 1_000_000.0; // tempo in sec per le oscillazioni
		fs.time = time;
		fs.posX = (float)(0.35 + 0.2 * Math.sin(t * 0.7));
		fs.posY = (float)(0.30 + 0.15 * Math.sin(t * 0.43 + 1));
		fs.scale = (float)(0.20 + 0.1 * Math.sin(t * 1.1 + 2));
		fs.alpha = 0.3f;
		// Both values change every 0.6 s. For example, 1,300,000 µs gives resetStamp 1,200,000 and
		// flags 2.
		fs.resetStamp = time - time % 600_000;
		fs.flags = (int)(time / 600_000);
		for (int i = 0; i < 16; i++) {
			fs.matrix[i] = (float)(0.25 + 0.15 * Math.sin(t * (0.5 + i * 0.07) + i));
		}
	}

	// inviluppo di picco con decadimento di 8 s; restituisce il livello normalizzato 0..1 (radice)
	public final float envelope(float v, int i) {
		// At 44100 Hz the decay is about 0.99855 per hop, so the peak shrinks to about 37% after 8
		// s without new peaks.
		float decay = 1.0f - WINDOW / (sampleRate * 8.0f);
		float next;
		if (i == 0) {
			next = Math.max(decay * bassEnv, v);
			bassEnv = next;
		} else if (i == 1) {
			next = Math.max(decay * lowMidEnv, v);
			lowMidEnv = next;
		} else if (i == 2) {
			next = Math.max(decay * trebleEnv, v);
			trebleEnv = next;
		} else {
			next = Math.max(decay * overallEnv, v);
			overallEnv = next;
		}
		// compressione radice quad
		return (float)Math.sqrt(Math.min(1.0f, v / Math.max(1e-4f, next)));
	}

	public final void pushSample(float s) {
		samples[writeIndex++] = s;
		sampleCount++;
		// The first FFT runs after 1024 samples, then one runs every 512.
		if (writeIndex < FFT) return;

		// finestra di Hann, per ridurre la dispersione spettrale
		for (int i = 0; i < FFT; i++) {
			real[i] = samples[i] * hannWindow[i];
			imag[i] = 0;
		}
		// FFT radix-2 in place: riordino bit-reversal
		int n = real.length;
		int rev = 0;
		for (int i = 1; i < n; i++) {
			int bit = n >> 1;
			// This is a reversed-bit increment of rev.
			for (; (rev & bit) != 0; rev ^= bit, bit >>= 1) { }
			rev ^= bit;
			if (i < rev) {
				float tmp = real[i];
				real[i] = real[rev];
				real[rev] = tmp;
				tmp = imag[i];
				imag[i] = imag[rev];
				imag[rev] = tmp;
			}
		}
		// stadi a farfalla
		for (int len = 2; len <= n; len <<= 1) {
			double angle = -2 * Math.PI / len;
			float stepRe = (float) Math.cos(angle);
			float stepIm = (float) Math.sin(angle);
			for (int start = 0; start < n; start += len) {
				float wRe = 1.0f;
				float wIm = 0.0f;
				int half = len / 2;
				for (int k = 0; k < half; k++) {
					int top = start + k;
					int bottom = top + half;
					float tRe = real[bottom] * wRe - imag[bottom] * wIm;
					float tIm = imag[bottom] * wRe + real[bottom] * wIm;
					real[bottom] = real[top] - tRe;
					imag[bottom] = imag[top] - tIm;
					real[top] += tRe;
					imag[top] += tIm;
					float nextRe = wRe * stepRe - wIm * stepIm;
					wIm = wIm * stepRe + wRe * stepIm;
					wRe = nextRe;
				}
			}
		}

		// buckets
		float binHz = sampleRate / (float)FFT;// risoluzione in hz di ogni bin
		float bass = 0f, lowMid = 0f, treble = 0f, overall = 0f;
		float flux = 0f;
		int fluxBins = 0;
		// Bin 0 (DC) is skipped.
		for (int i = 1; i < ROWS; i++) {
			float freq = i * binHz;
			//modulo del bin
			float mag = (float)Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
			if (freq < 160) {
				bass += mag;
				// flux solo sui bassi
				if (fluxBins < prevMags.length) {
					flux += Math.max(0, mag - prevMags[fluxBins]);// onset detect
					prevMags[fluxBins] = mag;
				}
				fluxBins++;
			} else if (freq < 2000) {
				lowMid += mag;
			} else if (freq < 12000) {
				// alti amplificati
				treble += mag * 1.6f;
			}
			overall += mag;
		}
		float dtSec = WINDOW / (float) sampleRate;
		long time = // calcolo con precisione di microsec
			timeOffset + (long)((sampleCount - (double) WINDOW) * 1_000_000.0 / sampleRate);

	 //beat detect
		peakFlux = Math.max(peakFlux * (1 - dtSec / 8f), flux);
		// A beat needs all of: flux over 3x its average and over 20% of its peak, 250 ms since the
		// last beat, and bass per bin above twice the mean per bin. The first frame is skipped
		// because prevMags starts at zero.
		boolean beat = frameCount > 0
			&& flux > fluxAverage * 3.0f + 0.0001f
			&& flux > peakFlux * 0.2f
			&& time - lastBeat > 250_000
			&& bass / Math.max(1, fluxBins) > overall / (ROWS - 1) * 2f;
			//media del flux precedente
		fluxAverage += (flux - fluxAverage) * Math.min(1, dtSec / 0.5f);
		if (beat) {
			lastBeat = time;
			 beats++;
		}
	 //livelli
		bassLevel = smooth(bassLevel, envelope(bass, 0), dtSec);
		lowMidLevel = smooth(lowMidLevel, envelope(lowMid, 1), dtSec);
		trebleLevel = smooth(trebleLevel, envelope(treble, 2), dtSec);
		overallLevel = smooth(overallLevel, envelope(overall, 3), dtSec);

		// The first slot is 0, and slots wrap after 512. latestFrame is published only after the
		// frame is filled.
		int slot = (latestFrame + 1) % ROWS;
		FrameState2 fs = frames[slot];
		fs.time = time;
		fs.posX = bassLevel;
		fs.posY = lowMidLevel;
		fs.scale = trebleLevel;
		fs.alpha = overallLevel;
		fs.resetStamp = lastBeat;
		fs.flags = beats;

		// Matrice COLS bande logaritmiche
		for (int i = 0; i < COLS; i++) {
			float peak = 0;
			for (int j = binStart[i]; j < binEnd[i] && j < ROWS; j++) {
				peak = Math.max(peak, (float) Math.sqrt(real[j] * real[j] + imag[j] * imag[j]));
			}
			// Picco 
			bandPeak[i] = Math.max(bandPeak[i] * (1 - dtSec / 8f), peak);
			// radice del rapporto col picco
			float mapped = (float) Math.sqrt(peak / Math.max(1e-4f, bandPeak[i]));
			bandSmooth[i] = smooth(bandSmooth[i], mapped, dtSec);
			fs.matrix[i] = bandSmooth[i];
		}
		synchronized (lock) { 
			latestFrame = slot;
			frameCount++;
		}
		// la finestra scorre di mezza lunghezza
		System.arraycopy(samples, WINDOW, samples, 0, WINDOW);
		writeIndex = WINDOW;
	}

	// genera bande
	public final void setSampleRate(int rate) {
		sampleRate = rate > 0 ? rate : 44100;
		// hi is kept below Nyquist; at 22050 Hz it is 11024.
		double lo = 40, hi = Math.min(16_000, sampleRate / 2.0 - 1);
	// bordi delle bande in hz secondo la scala log freq
		for (int i = 0; i < COLS; i++) {
			double f0 = lo * Math.pow(hi / lo, i / (double) COLS);
			double f1 = lo * Math.pow(hi / lo, (i + 1) / (double) COLS);
			// conversioni poi in bin FFT secondo la sample rate
			binStart[i] = Math.max(1, (int)Math.floor(f0 * FFT / sampleRate));
			binEnd[i] = Math.max(binStart[i] + 1, (int)Math.ceil(f1 * FFT / sampleRate));
		}
	}

}
