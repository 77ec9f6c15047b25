/*
 * A vertical LinearLayout that paints its own filled background and a rectangular border, with an
 * optional title set into a gap in the top edge. setColors stores the frame colours and text
 * colour, and setText stores the title and reserves top padding from measureHeight so child views
 * start below the title. onDraw reads these fields on every pass to derive stroke width, frame
 * position and title truncation. When highlightOnFocus is set, focus changes trigger a redraw with
 * a thicker stroke in the focused colour.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.LinearLayout;

public final class FramedLabel extends LinearLayout {
    public int borderColor;
    public int focusedBorderColor;
    public String title;
    public int backgroundColor;
    /**
     * Read only in onDraw, so assigning it directly takes effect at the next redraw, not
     * immediately.
     */
    public boolean highlightOnFocus;
    public final float density;
    public final Paint borderPaint;
    public final Paint backgroundPaint;
    public final Paint textPaint;

    public FramedLabel(Context context, float density, Typeface typeface) {
        super(context);
        this.borderPaint = new Paint();
        this.backgroundPaint = new Paint();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the title glyphs; the other two paints
        // only fill axis-aligned rectangles.
        this.textPaint = new Paint(1);
        this.density = density;
        this.setOrientation(1);
        // ViewGroups skip onDraw by default, so without this the frame and title would never be
        // painted.
        this.setWillNotDraw(false);
        this.textPaint.setTypeface(typeface);
        // Density-scaled, so at density 2 the title is 38 px tall.
        this.textPaint.setTextSize(19.0F * density);
        this.borderPaint.setStyle(Paint.Style.FILL);
    }

    // Space above the frame's top edge taken by the title (half the text height).
    public final int measureHeight() {
        if (this.title == null) {
            return Math.round(2.0F * this.density);
        } else {
            Paint.FontMetrics metrics = this.textPaint.getFontMetrics();
            // Half the ascent-to-descent span, rounded up: ascent -30 and descent 8 give ceil(38 /
            // 2) = 19.
            return (int) Math.ceil((metrics.descent - metrics.ascent) / 2.0F);
        }
    }

    public final void setColors(int background, int border, int focusedBorder, int textColor) {
        this.backgroundColor = background;
        this.borderColor = border;
        this.focusedBorderColor = focusedBorder;
        this.textPaint.setColor(textColor);
        // Colours are only read in onDraw, so a redraw is needed to show them.
        this.invalidate();
    }

    public final void setText(int verticalPadding, int horizontalPadding, String title) {
        this.title = title;
        // title must be assigned first because measureHeight reads it; the extra top padding keeps
        // children clear of the title.
        this.setPadding(horizontalPadding, this.measureHeight() + verticalPadding, horizontalPadding, verticalPadding);
        this.invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();
        // At least 2 px; density 3 gives 6 px, or 9 px once the focused branch below applies.
        float stroke = Math.max(2f, 2 * this.density);
        boolean focused = this.highlightOnFocus && this.hasFocus();
        if (focused) {
            stroke = Math.max(3f, 3 * this.density);
        }
        float top = 0f;
        if (this.title != null) {
            // Places the top stroke so that it is centred on the title's vertical middle rather
            // than at the view's top.
            top = ((float) this.measureHeight()) - (stroke / 2);
        }
        this.backgroundPaint.setColor(this.backgroundColor);
        float right = (float) width;
        float bottom = (float) height;
        // Starts at top, so the strip above the top border stays unpainted.
        canvas.drawRect(0f, top, right, bottom, this.backgroundPaint);
        this.borderPaint.setColor(focused ? this.focusedBorderColor : this.borderColor);
        float inset = 14 * this.density;
        float gap = 8 * this.density;
        float textWidth;
        if (this.title == null) {
            textWidth = 0f;
        } else {
            // Clamped so the title plus its gaps fits between the left and right insets.
            textWidth = Math.min(this.textPaint.measureText(this.title), right - 2 * inset - 2 * gap);
        }
        if (this.title != null) {
            // Top edge is interrupted where the title sits.
            float titleEnd = inset + gap + textWidth + gap;
            // Fills the area above the border behind the title. At density 2, inset 28 and gap 16
            // with text 100 px wide give titleEnd = 160.
            canvas.drawRect(inset, 0f, titleEnd, top, this.backgroundPaint);
            canvas.drawRect(0f, top, inset, top + stroke, this.borderPaint);
            canvas.drawRect(titleEnd, top, right, top + stroke, this.borderPaint);
        } else {
            canvas.drawRect(0f, top, right, top + stroke, this.borderPaint);
        }
        canvas.drawRect(0f, bottom - stroke, right, bottom, this.borderPaint);
        canvas.drawRect(0f, top, stroke, bottom, this.borderPaint);
        canvas.drawRect(right - stroke, top, right, bottom, this.borderPaint);
        if (this.title != null) {
            String text;
            Paint.FontMetrics metrics = this.textPaint.getFontMetrics();
            // The border midline is top + stroke / 2; subtracting the mean of ascent and descent
            // centres the glyphs on that line.
            float baseline = (stroke / 2) + top - ((metrics.ascent + metrics.descent) / 2);
            if (this.textPaint.measureText(this.title) <= textWidth) {
                text = this.title;
            } else {
                // breakText counts the characters that fit in the width left after reserving room
                // for the ellipsis; that prefix is then drawn with the ellipsis appended.
                text = this.title.substring(0, Math.max(0, this.textPaint.breakText(this.title, true, textWidth - this.textPaint.measureText("\u2026"), null))) + "\u2026";
            }
            canvas.drawText(text, inset + gap, baseline, this.textPaint);
        }
    }

    @Override
    public final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Redraws so that the stroke width and border colour follow the new focus state.
        this.invalidate();
    }
}
