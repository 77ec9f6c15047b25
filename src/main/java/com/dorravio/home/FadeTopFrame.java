package com.dorravio.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.ui.ThemePalette;

/**
 * Frame around the app grid (layout id fade_top): content scrolling under the header fades out
 * in a band starting at minTop, and the current section label is drawn in that band.
 */
public final class FadeTopFrame extends FrameLayout {
    public final float density;
    /** Colour of the fade; MainActivity sets it from the settings. */
    public final Paint fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Section label drawn over the fade, or null. */
    public String label;
    public int minTop;

    public FadeTopFrame(Context context) {
        this(context, null);
    }

    public FadeTopFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        fadePaint.setColor(ThemePalette.current().background);
        labelPaint.setTextSize(14f * density);
    }

    /** Top of the fade band in this view's coordinates (below the header bar). */
    public final void setMinTop(int top) {
        if (minTop != top) {
            minTop = top;
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float band = 40f * density;
        int color = fadePaint.getColor();
        Paint paint = new Paint(fadePaint);
        paint.setShader(new LinearGradient(0, minTop, 0, minTop + band, color, color & 0x00FFFFFF, Shader.TileMode.CLAMP));
        if (minTop > 0) canvas.drawRect(0, 0, getWidth(), minTop, fadePaint);
        canvas.drawRect(0, minTop, getWidth(), minTop + band, paint);
        if (label != null && !label.isEmpty()) {
            labelPaint.setColor(ThemePalette.current().muted);
            canvas.drawText(label, getPaddingLeft() + 8f * density, minTop + 18f * density, labelPaint);
        }
    }
}
