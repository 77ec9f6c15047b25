package com.dorravio.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.ui.ThemePalette;

/**
 * The focus rectangle that MainActivity moves (springs on translationX/Y) over the focused tile of
 * the app grid (layout id focus_frame). In tile move mode it is drawn in the theme's yellow.
 */
public final class FocusFrameView extends View {
    public final float density;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public float radius;
    public boolean moving;

    public FocusFrameView(Context context) {
        this(context, null);
    }

    public FocusFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        setFocusable(false);
        setClickable(false);
    }

    /** Corner radius in px. */
    public final void setRadius(float value) {
        radius = value;
        invalidate();
    }

    public final void setMoving(boolean value) {
        moving = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ThemePalette palette = ThemePalette.current();
        float stroke = (moving ? 4f : 3f) * density;
        paint.setStrokeWidth(stroke);
        paint.setColor(moving ? palette.yellow : palette.focusBorder);
        bounds.set(stroke / 2f, stroke / 2f, getWidth() - stroke / 2f, getHeight() - stroke / 2f);
        canvas.drawRoundRect(bounds, radius, radius, paint);
    }
}
