/*
 * Drawable that paints a terminal-style badge from the current ThemePalette: a filled background,
 * an inset outline and three left-aligned text lines, all scaled from the bounds. One Paint is
 * reused and reconfigured before every shape and line.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public final class TerminalBadgeDrawable extends Drawable {
    public final Typeface labelFont;
    public final Typeface titleFont;
    public final Paint paint = new Paint(1);

    public TerminalBadgeDrawable(Typeface typeface, Typeface typeface2) {
        this.labelFont = typeface;
        this.titleFont = typeface2;
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();
        // Empty or inverted bounds draw nothing.
        if (width > 0 && height > 0) {
            ThemePalette current = ThemePalette.current();
            Paint paint = this.paint;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(current.background);
            canvas.drawRect(bounds, paint);
            float f = width;
            // The inset margin is 4% of the width, with a floor of 4 pixels. At width 500 the
            // margin is 20 and the outline stroke is 4; at width 100 the margin stays 4 and the
            // stroke is 1.5.
            int round = Math.max(4, Math.round(0.04f * f));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1.5f, f * 0.008f));
            paint.setColor(current.muted);
            canvas.drawRect(bounds.left + round, bounds.top + round, bounds.right - round, bounds.bottom - round, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(this.labelFont);
            float f2 = height;
            // Text size and baseline follow the height. At height 200 the lines are 28, 46 and 27
            // pixels tall at baselines 56, 116 and 164 below the top, each starting 2.2 margins
            // from the left.
            paint.setTextSize(0.14f * f2);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(current.green);
            canvas.drawText("grokbot@tv:~$", bounds.left + (round * 2.2f), bounds.top + (0.28f * f2), paint);
            paint.setTypeface(this.titleFont);
            paint.setTextSize(0.23f * f2);
            paint.setColor(current.brightForeground);
            canvas.drawText("> GROK BOT", bounds.left + (round * 2.2f), bounds.top + (0.58f * f2), paint);
            paint.setTypeface(this.labelFont);
            paint.setTextSize(0.135f * f2);
            paint.setColor(current.cyan);
            canvas.drawText("[ omarchy · tui ]", bounds.left + (round * 2.2f), bounds.top + (f2 * 0.82f), paint);
        }
    }

    @Override
    public final int getOpacity() {
        // -1 is PixelFormat.OPAQUE, which matches the fully filled background.
        return -1;
    }

    @Override
    public final void setAlpha(int i) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }
}
