/*
 * Draws a circular badge: an outer stroked ring whose alpha and radius follow a sine of elapsed
 * time while listening or speaking, and a filled disc with the centered label on top. setState
 * stores the two flags and invalidates only when one changes. onDraw derives the pulse from uptime
 * since construction and re-posts itself every 66 ms, but only while the public attached flag is
 * true and a flag is set.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/** Round "AI" badge with a ring that pulses, and keeps redrawing, only while listening or speaking. */
public final class AiOrbView extends View {

    /**
     * The sine argument is elapsed time divided by these values, so one full pulse takes about 2π
     * times as long: roughly 1.6 s while speaking and 4.4 s while only listening.
     */
    private static final double PULSE_BUSY_PERIOD_MS = 260.0;
    private static final double PULSE_IDLE_PERIOD_MS = 700.0;
    private static final float PULSE_AMPLITUDE = 0.5f;
    private static final float PULSE_BUSY_ALPHA_BONUS = 165f;
    private static final float PULSE_IDLE_ALPHA_BOOST = 90f;
    private static final float PULSE_RADIUS_WOBBLE = 0.08f;
    private static final int SPEAK_RING_COLOR = 0xFFD7263D;
    private static final long FRAME_INTERVAL_MS = 66;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final ThemePalette palette = ThemePalette.current();

    public final long startTime = SystemClock.uptimeMillis();
    public boolean listening, speaking;
    public String label = "AI";
    public int ringColor = palette.accent;

    public AiOrbView(Context context) { super(context); }

    public final void setState(boolean listening, boolean speaking) {
        if (this.listening == listening && this.speaking == speaking) return;
        this.listening = listening;
        this.speaking  = speaking;
        invalidate();
    }

    public boolean attached;

    @Override public final void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override public final void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        float maxR = Math.min(w, h) / 2f;

        double elapsed = SystemClock.uptimeMillis() - startTime;
        double period  = speaking ? PULSE_BUSY_PERIOD_MS : PULSE_IDLE_PERIOD_MS;
        // Phase stays 0 when idle, so the ring rests at alpha 90 and radius 0.88·maxR; when active
        // it swings from 0 to 1, giving alpha 90 to 255 and radius 0.88 to 0.96·maxR.
        float phase = 0f;
        if (listening || speaking) {
            double t = elapsed / period;
            phase = (float) (0.5 + PULSE_AMPLITUDE * Math.sin(t));
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(maxR * 0.08f);
        paint.setColor(speaking ? SPEAK_RING_COLOR : ringColor);
        paint.setAlpha((int) (PULSE_IDLE_ALPHA_BOOST + phase * PULSE_BUSY_ALPHA_BONUS));
        float r = maxR * (0.88f + phase * PULSE_RADIUS_WOBBLE);
        bounds.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawOval(bounds, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        paint.setColor(ringColor);
        canvas.drawCircle(cx, cy, maxR * 0.72f, paint);
        paint.setColor(palette.background);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(maxR * 0.6f);
        paint.setFakeBoldText(true);
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // and centers the glyphs vertically on cy.
        canvas.drawText(label, cx, cy - (paint.ascent() + paint.descent()) / 2f, paint);

        if (attached && (listening || speaking)) postInvalidateDelayed(FRAME_INTERVAL_MS);
    }
}
