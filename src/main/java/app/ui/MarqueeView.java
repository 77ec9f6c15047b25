/*
 * Draws {@code text} as an endlessly looping marquee in fixed cells as wide as an "M", redrawing
 * itself with postInvalidateDelayed while the view is shown. Each drawn frame first fills {@code
 * colorState} from the player and moves {@code scrollOffset} by the elapsed time. It then draws
 * each visible letter lifted by a sine wave sized from the sampled {@code posX}, coloured by a
 * moving blend of the theme accent and cyan.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import app.config.Utils;

import com.dorravio.home.RadioActivity;
import com.dorravio.home.RadioPlayer;

/** Scrolling text whose letters ride a wave driven by the playback energy. */
public final class MarqueeView extends View {
    public float scrollOffset = 0;
    public long lastFrameTime = 0;
    public final RadioActivity activity;
    public String text = "";
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final FrameState2 colorState = new FrameState2();

    public MarqueeView(RadioActivity activity, Context context) {
        super(context);
        this.activity = activity;
        paint.setTypeface(activity.boldTypeface);
        paint.setShadowLayer(activity.dp(4), 0, activity.dp(2), 0xC0000000);
    }

    @Override public final void onDraw(Canvas canvas) {
        ThemePalette palette = ThemePalette.current();
        // Frame-throttled: 12 fps when fractals can run, else 24.
        long now = SystemClock.elapsedRealtime();
        long frameInterval = 1000 / Math.max(1, (FractalView.canRunFractals(getContext()) ? 12 : 24));
        if (lastFrameTime != 0 && (now - lastFrameTime) < frameInterval) {
            // Not time yet: schedule the remaining wait so the animation keeps going.
            if (isShown()) postInvalidateDelayed(frameInterval - (now - lastFrameTime));
            return;
        }
        // The first frame assumes 16 ms; later steps are capped at 0.1 s, so after a 250 ms stall
        // the text moves as if only 100 ms passed.
        float dt = lastFrameTime == 0 ? 0.016f : Math.min(0.1f, (now - lastFrameTime) / 1000f);
        lastFrameTime = now;

        RadioPlayer player = activity.player;
        FrameState2 state = colorState;
        player.fillPlaybackSample(state);

        float fontSize = getHeight() * 0.42f;
        paint.setTextSize(fontSize);
        float letterW = paint.measureText("M");
        float totalTextW = text.length() * letterW;

        // The text moves left 6.5 letter cells per second, and adding one full text width keeps
        // the offset within one loop of zero.
        scrollOffset -= dt * letterW * 6.5f;
        if (scrollOffset < -totalTextW) scrollOffset += totalTextW;
        float centerY = getHeight() * 0.62f;
        float speedSpin = state.posX; // band energy drives the wave
        float energySquiggle = Utils.scaleWithOffset(speedSpin, 0.12f, 0.13f, getHeight());
        double timeSec = now / 1000.0;

        // Letter index of the cell at or just left of x = 0, minus one; for example, an offset of
        // -250 with 20 px letters gives floor(12.5) - 1 = 11.
        int start = (int) Math.max(0, Math.floor(-scrollOffset / letterW)) - 1;
        int i = start;
        while (!text.isEmpty() && i < getWidth() / letterW + start + 3) {
            int charIdx = i % text.length();
            // Maps the index into 0..length-1 even when it is negative, so index -1 draws the last
            // letter.
            int safeIdx = ((charIdx % text.length()) + text.length()) % text.length();
            float logicalX = scrollOffset + (i * letterW);
            // Skips any cell lying wholly outside the view, such as index 11 above at x = -30.
            if (logicalX < -letterW || logicalX > getWidth()) { i++; continue; }

            // A factor of 6.3 spans about one sine period across the view width, and the phase
            // drifts with time.
            float wave = (float) Math.sin((logicalX / getWidth()) * 6.3f + timeSec * 3.1f) * energySquiggle;
            float finalY = centerY + wave;
            // Remapped from -1..1 to 0..1 to serve as the blend weight.
            float gradientFactor = (float) Math.sin((logicalX / getWidth()) * 3.1f + timeSec) * 0.5f + 0.5f;
            paint.setColor(RadioActivity.blend(gradientFactor, palette.accent, palette.cyan));
            canvas.drawText(String.valueOf(text.charAt(safeIdx)), logicalX, finalY, paint);
            i++;
        }
        if (isShown()) postInvalidateDelayed(1000 / Math.max(1,
                (FractalView.canRunFractals(getContext()) ? 12 : 24)));
    }
}
