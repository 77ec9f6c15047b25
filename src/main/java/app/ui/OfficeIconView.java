/*
 * Draws a small icon centred in the view in the office activity's accent and bright colours. It
 * has a translucent dark rounded square with an accent outline, a chevron and underline inside it
 * in the bright colour, a tilted accent oval reaching past the square's sides, and an accent dot
 * to the upper right. Every size scales with f3, which is half the view's width, so the icon grows
 * and shrinks with the view.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.dorravio.home.OfficeActivity;

public final class OfficeIconView extends View {
    public final OfficeActivity activity;

    public OfficeIconView(OfficeActivity officeActivity, Context context) {
        super(context);
        this.activity = officeActivity;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float f = (float)this.getWidth() / 2.0f;
        float f2 = (float)this.getHeight() / 2.0f;
        float f3 = (float)this.getWidth() * 0.5f;
        int accent = this.activity.palette.accent;
        int bright = this.activity.palette.brightForeground;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the curves and diagonals.
        Paint p = new Paint(1);
        canvas.save();
        // Drawing from the centre keeps coordinates symmetric around zero. For example, a 200 px
        // wide view gives f3 = 100 and a square spanning -50 to 50 on both axes, whatever the
        // view's height.
        canvas.translate(f, f2);
        float f4 = -f3;
        RectF shell = new RectF(f4 / 2.0f, f4 / 2.0f, f3 / 2.0f, f3 / 2.0f);
        p.setColor(Color.argb(90, 0, 0, 0));
        canvas.drawRoundRect(shell, 0.22f * f3, 0.22f * f3, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(f3 * 0.07f);
        p.setColor(accent);
        canvas.drawRoundRect(shell, 0.22f * f3, 0.22f * f3, p);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(bright);
        p.setStrokeWidth(f3 * 0.08f);
        Path path = new Path();
        // The chevron points right, from (-0.24, -0.16) through (-0.06, 0) back to (-0.24, 0.16)
        // in units of f3; the underline sits to its right at y = 0.18.
        path.moveTo(f4 * 0.24f, f4 * 0.16f);
        path.lineTo(f4 * 0.06f, 0.0f);
        path.lineTo(f4 * 0.24f, f3 * 0.16f);
        canvas.drawPath(path, p);
        canvas.drawLine(f3 * 0.02f, f3 * 0.18f, f3 * 0.24f, f3 * 0.18f, p);
        p.setColor(accent);
        p.setStrokeWidth(f3 * 0.035f);
        // The rotation is wrapped in save and restore so only the oval is tilted; the dot after it
        // is drawn upright.
        canvas.save();
        canvas.rotate(-25.8f);
        RectF mug = new RectF(f4 * 0.72f, f4 * 0.26f, 0.72f * f3, 0.26f * f3);
        canvas.drawOval(mug, p);
        canvas.restore();
        p.setStyle(Paint.Style.FILL);
        canvas.drawCircle(f3 * 0.62f, f4 * 0.33f, f3 * 0.07f, p);
        // Balances the first save and undoes the centre translate.
        canvas.restore();
    }
}
