/*
 * Draws a rectangular border over a HomeView item's bounds using the owner's palette. Unselected
 * items get a thin muted outline; selected items get a dark outer outline with a thicker accent
 * ring inside it. Nothing is drawn until the palette exists. Alpha and colour-filter requests are
 * ignored, and the drawable reports itself as translucent.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class FocusBorderDrawable extends Drawable {
    public boolean selected;
    public final HomeView owner;
    public final Paint strokePaint = new Paint();

    public FocusBorderDrawable(HomeView owner) {
        this.owner = owner;
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public final void draw(Canvas canvas) {
        HomeView owner = this.owner;
        if (owner.palette == null) {
            return;
        }
        Rect rect = getBounds();
        boolean selected = this.selected;
        Paint paint = this.strokePaint;
        if (!selected) {
            float f = owner.dp(2.0f);
            paint.setStrokeWidth(f);
            paint.setColor(owner.palette.muted);
            // Strokes are centred on the path, so the rectangle is inset by half the width to keep
            // the line inside the bounds. At density 2, a 4 px stroke is inset 2 px.
            float f2 = f / 2.0f;
            canvas.drawRect(rect.left + f2, rect.top + f2, rect.right - f2, rect.bottom - f2, paint);
            return;
        }
        // Selected: dark outer outline with an accent-coloured ring inside it
        float f3 = owner.dp(2.0f);
        float f4 = owner.dp(4.0f);
        paint.setStrokeWidth(f3);
        paint.setColor(-436207616);
        float f5 = f3 / 2.0f;
        canvas.drawRect(rect.left + f5, rect.top + f5, rect.right - f5, rect.bottom - f5, paint);
        paint.setStrokeWidth(f4);
        paint.setColor(owner.accentColor());
        float f6 = f4 / 2.0f;
        // The inner ring is inset by the outer width plus half its own. At density 2 that is 4 + 4
        // = 8 px, so it covers pixels 4 to 12 from the edge, just inside the outer line.
        canvas.drawRect(rect.left + f3 + f6, rect.top + f3 + f6, (rect.right - f3) - f6, (rect.bottom - f3) - f6, paint);
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }
}
