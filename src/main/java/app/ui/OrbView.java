package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * Draws a filled character shape with two eyes. Palette shapes come from {@link ColorUtils} and
 * deform with the offset; the other names map to simple preset outlines. An optional badge sits in
 * the top-right corner: a red dot with a dark outline.
 */
public final class OrbView extends View {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint eyePaint = new Paint(Paint.ANTI_ALIAS_FLAG);   // eyes, readable on the fill
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path shapePath = new Path();
    public final RectF eyeRect = new RectF();
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // soft top-left highlight (orb only)
    public String shapeName = "orb";
    public boolean eyesOpen = true;
    public float eyeScale = 1f;
    public float offsetX;               // offset, -1..1
    public float offsetY;
    public int shapeIndex = -1;          // ColorUtils.paletteIndex for the shape, or -1 for the orb
    public String expression = "idle";  // animation-state name looked up in RemotePaneUtils.animationStates
    public final RectF featureRect = new RectF();
    public final Paint detailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // badge (dot + outline)
    public boolean badgeVisible;             // show the badge on this view

    /** Creates the view; it takes no focus. */
    public OrbView(Context context) {
        super(context);
        fillPaint.setColor(0xFFE06512);
        eyePaint.setColor(0xFF141416);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFF141416);
        setFocusable(false);
    }

    /** Closes or opens the eyes; invalidates the view. */
    public final void setEyesOpen(boolean open) {
        // Redrawing only happens when the value actually changes.
        if (eyesOpen != open) {
            eyesOpen = open;
            invalidate();
        }
    }

    /** Draws the badge in the top-right corner: a red dot with a dark outline. */
    public final void drawBadge(Canvas canvas) {
        if (!badgeVisible) {
            return;
        }
        // For a 100-pixel view: dot 11, ring 3.3, outer radius 14.3, centre (84.7, 15.3). The
        // 1-pixel outset keeps the ring inside the bounds.
        float dot = Math.min(getWidth(), getHeight()) * 0.11f;    // red fill radius
        float ring = Math.max(1f, dot * 0.3f);                    // dark outline thickness
        float radius = dot + ring;
        float outset = 1f;
        float cx = getWidth() - radius - outset;
        float cy = radius + outset;
        Paint p = badgePaint;
        p.setColor(0xFF141416);             // dark outline, drawn a little wider
        // The outline circle is drawn first, so the smaller red dot covers its middle and leaves
        // only a ring.
        canvas.drawCircle(cx, cy, radius, p);
        p.setColor(0xFFFF263C);             // red dot on top
        canvas.drawCircle(cx, cy, dot, p);
    }

    /** Sets the offset, clamped to -1..1. Invalidates the view. */
    public final void setOffset(float x, float y) {
        // NaN is not clamped by min/max and always compares unequal, so every NaN call
        // invalidates.
        x = Math.max(-1f, Math.min(1f, x));                       // clamp to the view's range
        y = Math.max(-1f, Math.min(1f, y));
        if (x != offsetX || y != offsetY) {
            offsetX = x;
            offsetY = y;
            invalidate();
        }
    }

    /** Sets the eye liveliness, clamped to 0.3..1.0. Invalidates the view. */
    public final void setEyeScale(float s) {
        s = Math.max(0.3f, Math.min(1f, s));
        if (s != eyeScale) {
            eyeScale = s;
            invalidate();
        }
    }

    /** Sets the shape's animation-state name. Invalidates the view. */
    public final void setExpression(String state) {
        // state must be non-null.
        if (!state.equals(expression)) {
            expression = state;
            invalidate();
        }
    }

    /** Sets the shape, fill color, and matching eye color. Invalidates the view. */
    public final void setShape(int color, String name) {
        shapeName = name == null || name.isEmpty() ? "orb" : name;
        // The orb maps to -1 so onDraw takes the preset outline path instead of a palette shape.
        shapeIndex = "orb".equals(shapeName) ? -1 : ColorUtils.paletteIndex(shapeName);  // -1 for the orb
        fillPaint.setColor(color);
        int eye;
        if (shapeIndex >= 0) {
            eye = ColorUtils.contrastingText(color);              // palette shape: eye color contrasting the fill
        } else {
            // These are Rec. 709 luminance weights. White scores 1.0 and gets dark eyes. Only
            // fills darker than 0.25 get light eyes.
            float lum = (0.2126f * Color.red(color) + 0.7152f * Color.green(color) + 0.0722f * Color.blue(color)) / 255f;
            eye = lum < 0.25f ? 0xFFF4F4F5 : 0xFF141416;          // other shapes: light or dark eyes by brightness
        }
        eyePaint.setColor(eye);
        invalidate();
    }

    // ---------- palette shape ----------

    /**
     * Builds a smooth closed path through the midpoints of the given (x, y) points, using each point as
     * the control point, scaled by r about (cx, cy). Fewer than three points leave the path empty.
     */
    public final void buildBlobPath(float[] coeffs, float r, float cx, float cy) {
        shapePath.reset();
        // An odd trailing value is ignored, since points are read as (x, y) pairs.
        int n = coeffs.length / 2;
        if (n < 3) {
            return;
        }
        int last = n - 1;
        // The path starts at the midpoint between the last and first points. Each quad then ends
        // on a midpoint, so the outline closes without a corner.
        shapePath.moveTo(cx + r * ((coeffs[2 * last] + coeffs[0]) / 2f),
                         cy + r * ((coeffs[2 * last + 1] + coeffs[1]) / 2f));
        for (int k = 0; k < n; k++) {
            int next = (k + 1) % n;
            float vx = r * coeffs[2 * k];
            float vy = r * coeffs[2 * k + 1];
            float mx = r * ((coeffs[2 * k] + coeffs[2 * next]) / 2f);
            float my = r * ((coeffs[2 * k + 1] + coeffs[2 * next + 1]) / 2f);
            shapePath.quadTo(cx + vx, cy + vy, cx + mx, cy + my);
        }
        shapePath.close();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (shapeIndex >= 0) {
            float w = getWidth();
            float h = getHeight();
            float r = Math.min(w, h) * 0.44f;          // shape radius
            float cx = w / 2f;
            float cy = h / 2f;

            float[] pts = ColorUtils.paletteCoefficients(shapeIndex);
            float[] feat;                              // per eye: x, y, width, height, angle
            // The parsed cache arrays on ColorUtils are shared by every view. Locking on the class
            // means a slot is filled once, and readers never see a half-set entry.
            synchronized (ColorUtils.class) {
                if (ColorUtils.secondaryPalette[shapeIndex] == null) {
                    ColorUtils.secondaryPalette[shapeIndex] =
                        ColorUtils.parseFloatList(RemotePaneUtils.shapeMetrics[shapeIndex]);
                }
                feat = ColorUtils.secondaryPalette[shapeIndex];
            }
            float ox = offsetX;
            float oy = offsetY;
            // With a zero offset, deformation is skipped, and the eyes come straight from the
            // cached per-shape metrics.
            deform:
            if (ox != 0f || oy != 0f) {
                // setOffset lets NaN through its clamp, so NaN is zeroed here before any
                // arithmetic.
                if (Float.isNaN(ox)) {
                    ox = 0f;
                }
                if (Float.isNaN(oy)) {
                    oy = 0f;
                }
                // Deform factor, bilinearly interpolated from the shape's 9x9 table.
                float scale = 1f;
                float[] dt;                                   // eye-base x, y, size, then the 9x9 grid: 84 floats
                synchronized (ColorUtils.class) {
                    if (ColorUtils.tertiaryPalette[shapeIndex] == null) {
                        ColorUtils.tertiaryPalette[shapeIndex] =
                            ColorUtils.parseFloatList(RemotePaneUtils.shapeWeights[shapeIndex]);
                    }
                    dt = ColorUtils.tertiaryPalette[shapeIndex];
                }
                if (dt == null || dt.length != 84) {
                    scale = 1f;                               // no table: no scaling
                    if (dt == null || dt.length < 3) {
                        break deform;                         // no eye base: draw the undeformed shape
                    }
                } else {
                    // The offset maps from -1..1 onto the 0..8 grid. For example, ox = 0.3 gives u
                    // = 1.3 * 0.5 * 8 = 5.2, so i = 5 and the fraction is 0.2. At ox = 1, u = 8 is
                    // capped to cell 7 with fraction 1, so the last column is read and the index
                    // never goes past the grid.
                    float u = (Math.max(-1f, Math.min(1f, ox)) + 1f) * 0.5f * 8f;
                    float v = (Math.max(-1f, Math.min(1f, oy)) + 1f) * 0.5f * 8f;
                    int i = Math.min(7, (int) Math.floor(u));
                    int j = Math.min(7, (int) Math.floor(v));
                    u -= i;
                    v -= j;
                    // The grid starts at dt[3] with a row stride of 9, so cell (i, j) is dt[j * 9
                    // + 3 + i]. This layout is why the table must be exactly 3 + 81 = 84 floats.
                    scale = (1f - v) * (dt[j * 9 + 3 + i] * (1f - u) + dt[j * 9 + 3 + i + 1] * u)
                          + v * (dt[(j + 1) * 9 + 3 + i] * (1f - u) + dt[(j + 1) * 9 + 3 + i + 1] * u);
                }
                // The offset is clamped again after scaling, because a factor above 1 could push
                // it past -1..1.
                float cxd = Math.max(-1f, Math.min(1f, ox * scale));
                float cyd = Math.max(-1f, Math.min(1f, oy * scale));
                // Centroid of the undeformed outline.
                float[] outline = ColorUtils.paletteCoefficients(shapeIndex);
                int npts = outline.length / 2;
                double areaSum = 0, ccx = 0, ccy = 0;
                // This is the shoelace formula. areaSum is twice the signed area, so the centroid
                // is the sum divided by 3 * areaSum. A degenerate outline with near-zero area
                // falls back to the origin.
                for (int v = 0; v < npts; v++) {
                    int v2 = (v + 1) % npts;
                    double x1 = outline[2 * v], y1 = outline[2 * v + 1];
                    double x2 = outline[2 * v2], y2 = outline[2 * v2 + 1];
                    double cross = x1 * y2 - x2 * y1;
                    areaSum += cross;
                    ccx += (x1 + x2) * cross;
                    ccy += (y1 + y2) * cross;
                }
                float[] centroid = Math.abs(areaSum) < 1e-9 ? new float[] {0f, 0f}
                                                            : new float[] {(float) (ccx / (3 * areaSum)), (float) (ccy / (3 * areaSum))};
                // dt is the tertiary table filled above; its first three floats are the eye base.
                float rEyeBase = dt[2];                       // eye-base size in shape radii
                // Only downward offsets (negative cyd) count. down is 0 for any upward or zero y.
                float down = Math.max(0f, -cyd);
                // Right and left leans are asymmetric. cxd = 0.5 gives lean -5, and cxd = -0.5
                // gives 1.5. With cyd = -1 and cxd = 0, tilt is -5.
                float lean = cxd > 0f ? cxd * -10f : cxd < 0f ? -3f * cxd : 0f;
                float tilt = (1f - down) * lean + (-5f * down - Math.abs(cxd) * (20f * down));
                float ex = 0.41f * rEyeBase * cxd;            // horizontal: the eye base tracks the offset
                // Downward offsets move the eyes slightly more than upward ones (0.31 vs 0.29).
                float ey = (cyd < 0f ? 0.31f : 0.29f) * rEyeBase * cyd;
                float[] g = ColorUtils.rotatePoint(dt[0] + ex, dt[1] + ey, tilt);
                // The half-gap between the eyes narrows as the horizontal offset grows.
                float[] spread = ColorUtils.rotatePoint((0.5f - Math.abs(cxd) * 0.07f) * rEyeBase / 2f, 0f, tilt);
                float base = 0.6f * rEyeBase * (1f - 0.12f * Math.abs(cxd)) * (1f - 0.07f * Math.abs(cyd));
                float fh = 0.29f * rEyeBase * (1f - 0.3f * Math.abs(cxd));
                // An angle of 90 means upright; the draw loop subtracts 90 before rotating.
                float er = 90f + tilt * 1.05f;
                float[] moved = new float[10];
                // The outline is rotated by tilt + 25 degrees about the centroid. When tilt is
                // -25, the rotation is skipped and pts keeps the shared palette array.
                float dirt = tilt - (-25f);                   // rotation about the centroid
                float cenX = centroid[0], cenY = centroid[1];
                int wi = 0;
                // s is -1 for the first eye (wi 0) and +1 for the second (wi 1). That gives 2 eyes
                // of 5 floats each, matching the size of moved.
                for (int s = -1; s <= 1; s += 2, wi++) {      // one entry per eye, mirrored about the eye base
                    moved[5 * wi + 0] = centroid[0] + g[0] + spread[0] * s;
                    moved[5 * wi + 1] = centroid[1] + g[1] + spread[1] * s;
                    moved[5 * wi + 2] = base;
                    // The heights differ by eye when cxd is nonzero. With cxd = 0.5, the first eye
                    // is 1.09 * fh and the second is 0.91 * fh.
                    moved[5 * wi + 3] = fh * (1f - 0.18f * cxd * s);
                    moved[5 * wi + 4] = er;
                }
                if (!(Math.abs(dirt) < 1e-6f)) {
                    float[] rot = new float[pts.length];
                    for (int v = 0; v + 1 < pts.length; v += 2) {
                        float[] r2 = ColorUtils.rotatePoint(pts[v] - cenX, pts[v + 1] - cenY, dirt);
                        rot[v] = cenX + r2[0];
                        rot[v + 1] = cenY + r2[1];
                    }
                    pts = rot;
                }
                feat = moved;
            }
            buildBlobPath(pts, r, cx, cy);
            canvas.drawPath(shapePath, fillPaint);

            // Names are looked up by palette index, so shapeNames must line up with the palette
            // arrays.
            if (RemotePaneUtils.shapeNames[shapeIndex].equals("pebble")) {
                // Pebble gets an extra dark detail drawn on top of the body.
                float[] detail;
                synchronized (ColorUtils.class) {
                    if (ColorUtils.scratch == null) {
                        ColorUtils.scratch = ColorUtils.parseFloatList("-0.6042,-1.0763,-0.5756,-1.0677,-0.5472,-1.0585,-0.5199,-1.0464,-0.4932,-1.033,-0.4678,-1.0173,-0.4434,-1.0001,-0.4189,-0.983,-0.3958,-0.9641,-0.3739,-0.9438,-0.3526,-0.9229,-0.3315,-0.9017,-0.3108,-0.8802,-0.2915,-0.8574,-0.2734,-0.8337,-0.2659,-0.8056,-0.2857,-0.7846,-0.3119,-0.7704,-0.3367,-0.7536,-0.3605,-0.7357,-0.3841,-0.7174,-0.4117,-0.7063,-0.441,-0.7007,-0.4688,-0.7091,-0.4879,-0.732,-0.5046,-0.7567,-0.5231,-0.7802,-0.5434,-0.8021,-0.5643,-0.8234,-0.5866,-0.8432,-0.6115,-0.8596,-0.6388,-0.8718,-0.6646,-0.8865,-0.6782,-0.9125,-0.6815,-0.9422,-0.6815,-0.972,-0.6778,-1.0017,-0.6695,-1.0303,-0.6557,-1.0567,-0.6335,-1.0761");
                    }
                    detail = ColorUtils.scratch;
                }
                buildBlobPath(detail, r, cx, cy);
                detailPaint.setColor(ColorUtils.parseHexColor("#3D3E3D"));  // stone detail
                canvas.drawPath(shapePath, detailPaint);
            }

            // Angle, scale and openness for the current animation state; defaults when not listed.
            float[] as = new float[] {0f, 1f, 1f};        // angle, scale, openness
            // animationStates is read in groups of four: name, angle, scale, openness. Only the
            // first 28 entries, which is 7 states, are searched, and the first match wins.
            for (int s = 0; s + 3 < 28; s += 4) {
                if (RemotePaneUtils.animationStates[s].equals(expression)) {
                    as[0] = Float.parseFloat(RemotePaneUtils.animationStates[s + 1]);
                    as[1] = Float.parseFloat(RemotePaneUtils.animationStates[s + 2]);
                    as[2] = Float.parseFloat(RemotePaneUtils.animationStates[s + 3]);
                    break;
                }
            }
            // Closed eyes force openness to 0 whatever the animation state says.
            float closeT = Math.min(as[2], eyesOpen ? 1f : 0f);
            // Each eye is a rotated rounded rect; nearly closed eyes get a little longer.
            for (int wi = 0; wi + 4 < feat.length; wi += 5) {
                float btp = feat[wi + 2];
                float bdp = feat[wi + 3];
                float s = as[1] * eyeScale;                      // shape animation scale times user eye liveliness
                float ct = Float.isNaN(closeT) ? 0f : Math.max(0f, Math.min(1f, closeT));
                // Below 0.3 openness, the eye lengthens. At ct = 0 it is 1.18 times as long, and
                // from 0.3 up there is no stretch.
                float blinkFactor = ct < 0.3f ? 1f + 0.6f * (0.3f - ct) : 1f;  // blink stretch
                // These pixel minimums keep a fully closed eye visible as a slit instead of
                // vanishing.
                float minDLen = Math.max(1.6f, bdp * r);
                float minDLat = Math.max(1.4f, 0.04f * r);
                // A scale of zero or less is treated as 1 rather than hiding the eye.
                float bi = btp * r * (s > 0f ? s : 1f) * ct;
                float di = Math.max(minDLat, bi);
                float li = minDLen * blinkFactor;
                // The corner radius is half the shorter side, which makes the narrow ends fully
                // rounded.
                float[] sp = new float[] {li, di, Math.min(li, di) / 2f};
                float tx = cx + r * feat[wi];
                float ty = cy + r * feat[wi + 1];
                canvas.save();
                canvas.rotate(feat[wi + 4] - 90f + (Float.isNaN(as[0]) ? 0f : as[0]), tx, ty);
                featureRect.set(tx - sp[0] / 2f, ty - sp[1] / 2f, tx + sp[0] / 2f, ty + sp[1] / 2f);
                canvas.drawRoundRect(featureRect, sp[2], sp[2], eyePaint);
                canvas.restore();
            }
            drawBadge(canvas);
            return;
        }

        float w = getWidth();
        float h = getHeight();
        // The preset shapes use 0.46 of the short side, slightly larger than the 0.44 palette
        // radius.
        float size = Math.min(w, h) * 0.46f;
        float cx = w / 2f;
        float cy = h / 2f;

        shapePath.reset();
        String name = shapeName;
        // The field is public and could be set to null directly, so null is treated as unknown and
        // becomes the bean.
        if (name == null) {
            name = "";
        }
        // Maps the shape name to the drawing key: polygons to "polyN", unknown names to "bean".
        String shape;
        switch (name) {
            case "octagon":
                shape = "poly8";
                break;
            case "circle":
            case "clover":
            case "flower":
            case "pebble":
            case "cloud":
            case "crescent":
                shape = "round";
                break;
            case "peanut":
            case "pill":
                shape = "pill";
                break;
            case "shield":
            case "ghost":
                shape = "shield";
                break;
            case "square":
                shape = "square";
                break;
            case "heptagon":
                shape = "poly7";
                break;
            case "orb":
                shape = "orb";
                break;
            case "bolt":
            case "star":
            case "burst":
            case "spark":
                shape = "star";
                break;
            case "drop":
                shape = "drop";
                break;
            case "heart":
                shape = "heart";
                break;
            case "pentagon":
                shape = "poly5";
                break;
            case "hexagon":
                shape = "poly6";
                break;
            case "triangle":
                shape = "poly3";
                break;
            case "diamond":
                shape = "diamond";
                break;
            default:
                shape = "bean";
                break;
        }
        switch (shape) {
            case "orb":
                shapePath.addCircle(cx, cy, size, Path.Direction.CW);
                break;
            case "round":
                shapePath.addCircle(cx, cy, size, Path.Direction.CW);
                break;
            case "bean":
                // A lopsided bean outline.
                shapePath.moveTo(cx - size * 0.2f, cy - size * 0.90f);
                shapePath.cubicTo(cx + size * 0.60f, cy - size * 1.05f, cx + size * 1.00f, cy - size * 0.30f, cx + size * 0.90f, cy + size * 0.25f);
                shapePath.cubicTo(cx + size * 0.80f, cy + size * 0.85f, cx + size * 0.10f, cy + size * 1.00f, cx - size * 0.40f, cy + size * 0.85f);
                shapePath.cubicTo(cx - size * 0.95f, cy + size * 0.70f, cx - size * 1.00f, cy + size * 0.05f, cx - size * 0.85f, cy - size * 0.35f);
                shapePath.cubicTo(cx - size * 0.75f, cy - size * 0.70f, cx - size * 0.50f, cy - size * 0.85f, cx - size * 0.2f, cy - size * 0.90f);
                shapePath.close();
                break;
            case "shield":
                // A shield with an arched top edge, narrowing to the bottom.
                shapePath.moveTo(cx - size * 0.85f, cy - size * 0.80f);
                shapePath.quadTo(cx, cy - size * 1.05f, cx + size * 0.85f, cy - size * 0.80f);
                shapePath.lineTo(cx + size * 0.85f, cy + size * 0.10f);
                shapePath.quadTo(cx + size * 0.70f, cy + size * 0.75f, cx, cy + size * 1.00f);
                shapePath.quadTo(cx - size * 0.70f, cy + size * 0.75f, cx - size * 0.85f, cy + size * 0.10f);
                shapePath.close();
                break;
            case "square":
                eyeRect.set(cx - size, cy - size, cx + size, cy + size);
                shapePath.addRoundRect(eyeRect, size * 0.45f, size * 0.45f, Path.Direction.CW);
                break;
            case "pill":
                // A vertical capsule.
                eyeRect.set(cx - size * 0.62f, cy - size, cx + size * 0.62f, cy + size);
                shapePath.addRoundRect(eyeRect, size * 0.62f, size * 0.62f, Path.Direction.CW);
                break;
            case "drop":
                // A teardrop with a rounded bottom.
                shapePath.moveTo(cx, cy - size);
                shapePath.cubicTo(cx + size * 0.35f, cy - size * 0.45f, cx + size * 0.90f, cy - size * 0.05f, cx + size * 0.90f, cy + size * 0.32f);
                shapePath.cubicTo(cx + size * 0.90f, cy + size * 0.80f, cx + size * 0.45f, cy + size, cx, cy + size);
                shapePath.cubicTo(cx - size * 0.45f, cy + size, cx - size * 0.90f, cy + size * 0.80f, cx - size * 0.90f, cy + size * 0.32f);
                shapePath.cubicTo(cx - size * 0.90f, cy - size * 0.05f, cx - size * 0.35f, cy - size * 0.45f, cx, cy - size);
                shapePath.close();
                break;
            case "heart":
                // A heart, point down.
                shapePath.moveTo(cx, cy + size * 0.9f);
                shapePath.cubicTo(cx - size * 1.20f, cy + size * 0.10f, cx - size * 0.80f, cy - size * 1.00f, cx, cy - size * 0.45f);
                shapePath.cubicTo(cx + size * 0.80f, cy - size * 1.00f, cx + size * 1.20f, cy + size * 0.10f, cx, cy + size * 0.9f);
                shapePath.close();
                break;
            case "star":
                // Five points, alternating outer and inner radius.
                for (int i = 0; i < 10; i++) {
                    double angle = -Math.PI / 2 + i * Math.PI / 5;
                    float radius = (i % 2 == 0) ? size : size * 0.55f;
                    float x = cx + (float) (Math.cos(angle) * radius);
                    float y = cy + (float) (Math.sin(angle) * radius);
                    if (i == 0) {
                        shapePath.moveTo(x, y);
                    } else {
                        shapePath.lineTo(x, y);
                    }
                }
                shapePath.close();
                break;
            case "diamond":
                shapePath.moveTo(cx, cy - size);
                shapePath.lineTo(cx + size, cy);
                shapePath.lineTo(cx, cy + size);
                shapePath.lineTo(cx - size, cy);
                shapePath.close();
                break;
            default: {                                // "polyN"
                // This reads the single digit after "poly", so it only works for the keys 3 to 8
                // produced above.
                int sides = shape.charAt(4) - '0';
                for (int i = 0; i < sides; i++) {
                    // Start at the top so the polygon sits upright.
                    double angle = -Math.PI / 2 + i * 2 * Math.PI / sides;
                    float x = cx + (float) (Math.cos(angle) * size);
                    float y = cy + (float) (Math.sin(angle) * size);
                    if (i == 0) {
                        shapePath.moveTo(x, y);
                    } else {
                        shapePath.lineTo(x, y);
                    }
                }
                shapePath.close();
                break;
            }
        }
        canvas.drawPath(shapePath, fillPaint);

        if (shape.equals("orb")) {
            // Soft white sheen on the top-left quadrant.
            glowPaint.setShader(new RadialGradient(cx - size * 0.35f, cy - size * 0.45f, size * 0.9f,
                    0x66FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, size, glowPaint);
        }

        // Outline around the shape.
        strokePaint.setStrokeWidth(Math.max(1f, size * 0.06f));
        canvas.drawPath(shapePath, strokePaint);

        // Eyes blink closed (a thin slit) when eyesOpen is false. While open, they scale with eyeScale.
        float eyeWidth = size * 0.16f;
        // While open, an eye is never narrower than it is wide. For size 100 and eyeScale 0.3,
        // 12.6 is raised to 16.
        float eyeHeight = eyesOpen ? Math.max(eyeWidth, size * 0.42f * eyeScale) : size * 0.08f;
        float eyeGap = size * 0.30f;
        float eyeY = cy - size * 0.05f;
        // eyeRect is reused here. The preset outline has already been built, so overwriting it is
        // harmless.
        eyeRect.set(cx - eyeGap - eyeWidth / 2f, eyeY - eyeHeight / 2f, cx - eyeGap + eyeWidth / 2f, eyeY + eyeHeight / 2f);
        canvas.drawRoundRect(eyeRect, eyeWidth / 2f, eyeWidth / 2f, eyePaint);
        eyeRect.set(cx + eyeGap - eyeWidth / 2f, eyeY - eyeHeight / 2f, cx + eyeGap + eyeWidth / 2f, eyeY + eyeHeight / 2f);
        canvas.drawRoundRect(eyeRect, eyeWidth / 2f, eyeWidth / 2f, eyePaint);
        drawBadge(canvas);
    }
}
