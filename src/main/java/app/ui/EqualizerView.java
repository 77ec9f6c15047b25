package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import com.dorravio.home.RadioActivity;

/**
 * 16-band spectrum bars with slowly falling peak markers, fed from the radio
 * player's playback sample.
 */
 public final class EqualizerView extends View {

		/**
		 * Sixteen bands. Heights are fractions of the view height, so 1 fills it.
		 */
		public final float[] barHeights = new float[16], peakHeights = new float[16];

		public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public EqualizerView(RadioActivity a, Context context) {super(context);this.activity=a;}
		public final RadioActivity activity;

		/**
		 * 0 until the first frame, which is always drawn.
		 */
		public long lastDrawTime;
		// Reused sample buffer for the player to fill each frame.
		public final FrameState2 spectrum = new FrameState2();
		@Override public final void onDraw(Canvas c) {
			final long now = SystemClock.elapsedRealtime();
			// Frame-rate throttle: 12 fps when canRunFractals holds, else 24 fps.
			final long min = 1000 / Math.max(1, FractalView.canRunFractals(getContext()) ? 12 : 24);
			// Too soon to draw, so retry after the remaining time. At 24 fps min is 41 ms, and 30
			// ms after the last frame the retry comes 11 ms later.
			if (lastDrawTime != 0 && now - lastDrawTime < min) {
				if (isShown()) postInvalidateDelayed(min - (now - lastDrawTime));
				return;
			}
			lastDrawTime = now;

			final ThemePalette t = ThemePalette.current();
			// isPlaying is only checked when the sample was filled.
			final boolean active = this.activity.player.fillPlaybackSample(spectrum)
					&& this.activity.player.isPlaying();

			final int n = barHeights.length;
			// The width minus n-1 gaps is split evenly. For w=640 and g=3 that gives (640-45)/16 ≈
			// 37.2 px per bar.
			final float w = getWidth(), h = getHeight(), g = activity.dp(3), barW = (w - g * (n - 1)) / n;
			for (int i = 0; i < n; i++) {
				// Without a live sample the bars decay toward zero.
				final float raw = active ? spectrum.matrix[i] : barHeights[i] * 0.9f;
				barHeights[i] = raw;
				// Peaks fall slowly but never below the current level.
				peakHeights[i] = Math.max(peakHeights[i] - 0.012f, raw);
				// At least 3% of the height, so silent bars stay visible.
				final float left = i * (barW + g), bh = Math.max(0.03f, raw) * h;
				// The colour runs from accent at the first bar to cyan at the last.
				barPaint.setColor(RadioActivity.blend(i / (float) (n - 1), t.accent, t.cyan));
				c.drawRect(left, h - bh, left + barW, h, barPaint);
				// Peak marker.
				barPaint.setColor(t.brightForeground);
				final float ph = peakHeights[i] * h;
				c.drawRect(left, h - ph - activity.dp(2), left + barW, h - ph, barPaint);
			}
			// The redraw loop continues only while the view is shown.
			if (isShown()) postInvalidateDelayed(1000 / Math.max(1, FractalView.canRunFractals(getContext()) ? 12 : 24));
		}

	}
