/*
 * A fixed progress bar. The track fills the whole view, and the fill covers the left part in
 * proportion to `fraction`. The fraction is clamped once in the constructor and cannot change
 * afterwards.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public final class ProgressBarView extends View {
    public final Paint trackPaint;
    public final Paint fillPaint;
    public final double fraction;

    public ProgressBarView(Context context, int trackColor, int fillColor, double fraction) {
        super(context);
        this.trackPaint = new Paint();
        this.fillPaint = new Paint();
        this.trackPaint.setColor(trackColor);
        this.fillPaint.setColor(fillColor);
        // Out-of-range input is pinned: 1.4 draws full and -0.2 draws empty.
        this.fraction = Math.max(0.0d, Math.min(1.0d, fraction));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), this.trackPaint);
        // A 300 px wide view with a fraction of 0.25 fills the left 75 px.
        canvas.drawRect(0.0f, 0.0f, (float) (getWidth() * this.fraction), getHeight(), this.fillPaint);
    }
}
