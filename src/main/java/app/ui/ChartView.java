package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The body of a "chart" widget: its points (1 to 120 numbers) drawn as a line ("spark", the
 * default) or as bars ("bars"), scaled between the lowest and highest point, with the optional
 * label and unit and the last value written at the top.
 */
public final class ChartView extends View {
    public final WidgetGrid grid;
    public final double[] points;
    public final boolean bars;
    public final String caption;
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();

    public ChartView(WidgetGrid grid, JSONObject data) {
        super(grid.activity);
        this.grid = grid;
        JSONArray values = data.optJSONArray("points");
        points = new double[values == null ? 0 : values.length()];
        for (int i = 0; i < points.length; i++) points[i] = values.optDouble(i, 0.0);
        bars = "bars".equals(data.optString("kind"));
        String label = data.optString("label", "");
        String last = points.length == 0 ? "" : formatValue(points[points.length - 1]) + data.optString("unit", "");
        caption = label.isEmpty() ? last : last.isEmpty() ? label : label + "  " + last;
        ThemePalette theme = grid.theme != null ? grid.theme : ThemePalette.current();
        linePaint.setColor(theme.accent);
        linePaint.setStrokeWidth(grid.dp(3));
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setColor(theme.muted);
        textPaint.setTextSize(grid.dp(16));
        if (grid.reg != null) textPaint.setTypeface(grid.reg);
    }

    /** Whole numbers without decimals, others with one. */
    public static String formatValue(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(java.util.Locale.ROOT, "%.1f", v);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        float top = 0;
        if (!caption.isEmpty()) {
            top = textPaint.getTextSize() + grid.dp(6);
            canvas.drawText(caption, 0, textPaint.getTextSize(), textPaint);
        }
        if (points.length == 0) return;
        float width = getWidth(), height = getHeight() - top;
        if (width <= 0 || height <= 0) return;
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (double p : points) { lo = Math.min(lo, p); hi = Math.max(hi, p); }
        // A flat series sits at mid height.
        double range = hi > lo ? hi - lo : 0;
        if (bars) {
            linePaint.setStyle(Paint.Style.FILL);
            float slot = width / points.length;
            for (int i = 0; i < points.length; i++) {
                float h = range > 0 ? (float) ((points[i] - lo) / range) * height : height / 2;
                // The lowest bar keeps a sliver so every point stays visible.
                h = Math.max(h, grid.dp(2));
                canvas.drawRect(i * slot + slot * 0.15f, top + height - h, (i + 1) * slot - slot * 0.15f, top + height, linePaint);
            }
            return;
        }
        linePaint.setStyle(Paint.Style.STROKE);
        path.reset();
        float step = points.length > 1 ? width / (points.length - 1) : 0;
        for (int i = 0; i < points.length; i++) {
            float y = top + (range > 0 ? (float) (1 - (points[i] - lo) / range) * height : height / 2);
            if (i == 0) path.moveTo(0, y); else path.lineTo(i * step, y);
        }
        // A single point is drawn as a short flat line.
        if (points.length == 1) path.lineTo(width, top + height / 2);
        canvas.drawPath(path, linePaint);
    }
}
