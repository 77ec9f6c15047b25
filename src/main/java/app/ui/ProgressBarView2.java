/*
 * Draws LiveActivity's event list as a horizontal timeline: a thin track, a mark for each "fail"
 * or "queued" event, and an accent fill and knob reaching the cursor. It reads events, cursor,
 * theme and dp from the activity on every draw and reuses one Paint.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.dorravio.home.LiveActivity;

import org.json.JSONObject;

public final class ProgressBarView2 extends View {
    public final LiveActivity activity;
    public final Paint paint;
    public ProgressBarView2(LiveActivity activity, Context ctx) {
        super(ctx);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.activity = activity;
    }
    @Override
    public final void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        LiveActivity self = this.activity;
        int size = self.events.size();
        Paint p = paint;
        p.setColor(-2013265920);
        float cy = h / 2.0f;
        canvas.drawRect(0, cy - self.dp(3), w, (self.dp(3) + cy), p);
        float keep;
        for (int i = 0; i < size; i++) {
            JSONObject o = self.events.get(i);
            String s = o.optString("kind");
            if ("fail".equals(s) || "queued".equals(s)) {
                boolean isFail = "fail".equals(s);
                int color;
                if (isFail) { color = self.theme.red; } else { color = self.theme.yellow; }
                p.setColor(color);
                float x = 0.0f;
                // Events are spaced evenly across the width; e.g. w = 1001 with five events puts
                // index 2 at 2 × 1000 / 4 = 500. A single event stays at x = 0, which avoids
                // dividing by zero.
                if (size > 1) { x = (i * (w - 1.0f)) / (size - 1); }
                keep = x;
                canvas.drawRect(keep - self.dp(2), 0.0f, (keep + self.dp(2)), (float) h, p);
            }
        }
        p.setColor(self.theme.accent);
        float prog = 0.0f;
        // The cursor uses the same spacing, so the fill and knob end exactly on that event's mark.
        if (size > 1) { prog = (w - 1.0f) * self.cursor / (size - 1); }
        keep = prog;
        canvas.drawRect(0.0f, cy - self.dp(3), keep, (self.dp(3) + cy), p);
        canvas.drawCircle(keep, cy, (float) self.dp(8), p);
    }
}
