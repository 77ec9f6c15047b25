/*
 * Renders an animated isometric board of bot tokens in one custom View. The first onDraw after
 * creation or a size change bakes three bitmaps sized to the view: the static scenery, the glowing
 * sign and the captain icon. Every frame then blits them, lays the bot list from itemStore and an
 * optional pending ghost into a centred grid of slots, and draws each token with drawToken. A
 * second pass draws a label above each token, and the frame reschedules itself while animating.
 * World coordinates pass through isoPoint and boardPoint into 1280x720 board units, which the
 * canvas scales to fit the view. paint, textPaint, path and rect are shared scratch objects, so
 * each step resets the style, shader, alpha or alignment it relies on.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.HashMap;
import java.util.List;

/**
 * The animated isometric ship board: a deck plane with walls, cargo stacks, a
 * captain cabin, a flag, the "ship it" sign and one token per bot. Single View,
 * custom-drawn to Canvas. The world lives in isometric tile units;
 * {@link #isoPoint(float, float)} projects them flat and
 * {@link #boardPoint} places them on the 1280x720 board.
 */
public final class ShipBoardView extends View {

    private static final float TILE = 46;               // world tile px (board)
    /**
     * drawToken scales its unit-space body path and gradient by this value, so the gradient's 0.75
     * radius becomes 40.5 px.
     */
    private static final float TOKEN = 54;              // mascot body size
    /**
     * One world unit steps half of these per axis, so isoPoint(1, 0) = (46, 23) and isoPoint(0, 1)
     * = (-46, 23).
     */
    private static final float RX = TILE * 2;           // board geometry (tiles)
    private static final float RY = TILE;
    /**
     * Board position of world (0, 0); with the 10x10 deck the corners land at (640,178),
     * (1100,408), (180,408) and (640,638).
     */
    private static final float OX = 640;
    private static final float OY = 178;

    // Bot states with their own expression.
    private static final String STATE_WORKING = "working";
    private static final String STATE_DONE = "done";
    private static final String STATE_ERROR = "error";

    // Realtime animation: a monotonic clock drives a ~30fps invalidate loop
    // while animating is set.
    private static final long FRAME_MS = 33;
    /**
     * onDraw turns uptimeMillis minus this into seconds; the values in animStarts use that same
     * seconds scale.
     */
    public final long startMs = SystemClock.uptimeMillis();
    /**
     * Keyed by bot id; an id present here, or the active ghost, glides in, and a non-active id is
     * removed once its 3.2 s glide ends.
     */
    public final HashMap<String, Float> animStarts = new HashMap<>();
    /**
     * Read by onDraw and onWindowVisibilityChanged to decide whether to post the next frame; set
     * it through setAnimating so any queued frame is cleared.
     */
    public boolean animating;
    // Frame tick; onDraw reschedules it while animating.
    public final Runnable frameCallback = () -> invalidate();

    public final ThemePalette palette;
    public final Typeface typeface;
    /**
     * Used for every fill, stroke and bitmap blit; its shader, style, alpha and path effect carry
     * over between calls.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * fillPolygon leaves its polygon in this path, and the cargo step clips to it.
     */
    public final Path path = new Path();
    public final RectF rect = new RectF();

    // Dash pattern for the outline of labels that show a status.
    public final android.graphics.DashPathEffect dashEffect =
            new android.graphics.DashPathEffect(new float[]{4, 3}, 0);

    /**
     * target is cast to List on every use; its size sets the slot count and the overflow chip, and
     * its entries are cast to Bot.
     */
    public VoiceInput itemStore = VoiceInput.createEmpty();
    /**
     * When non-null, a ghost token built from its name, label and provider takes a slot, pulses
     * and carries pendingLabel as status.
     */
    public ProviderEntry pendingItem;
    public String pendingLabel = "pending";
    /**
     * Receives the count of bots past 16; with this default, 20 bots show "+4".
     */
    public String overflowFormat = "+%1$d";

    /**
     * One gradient per distinct token colour, built in unit space so it fits any token position or
     * size; this class never removes entries.
     */
    public final java.util.HashMap<Integer, RadialGradient> shaderCache = new java.util.HashMap<>();

    /**
     * All three are rebuilt together in onDraw whenever backgroundBitmap is null, and dropped
     * together in onSizeChanged.
     */
    public Bitmap backgroundBitmap;
    public Bitmap boardBitmap;
    public Bitmap iconBitmap;
    /**
     * Board-unit origin for the sign blit, set only while the bitmaps are rebuilt.
     */
    public float titleX;
    public float titleY;

    public ShipBoardView(Context ctx, ThemePalette palette, Typeface typeface) {
        super(ctx);
        this.palette = palette;
        this.typeface = typeface;
        textPaint.setTypeface(Typeface.create(typeface, Typeface.BOLD));
    }

    /** Same colour at a new alpha. */
    public static int alpha(float alpha, int colour) {
        // alpha is a fraction: alpha(0.35f, c) keeps c's RGB and sets alpha to round(89.25) = 89.
        return Color.argb(Math.round(alpha * 255), Color.red(colour), Color.green(colour), Color.blue(colour));
    }

    /** Scale one RGB channel: negative amount darkens toward black, positive
     *  lightens toward white, 0 leaves the colour untouched. */
    public static int scaleChannel(float amount, int channel) {
        // Channel 100 with 0.5 becomes round(177.5) = 178, with -0.5 becomes 50, and with -1
        // becomes 0; the clamp keeps amounts beyond ±1 inside 0..255.
        int result = amount >= 0
                ? Math.round(channel + (255 - channel) * amount)
                : Math.round(channel * (1 + amount));
        return Math.max(0, Math.min(255, result));
    }

    /** Darken (negative) or lighten (positive) an RGB colour. */
    public static int shadeColor(float amount, int colour) {
        // The input's alpha is dropped; Color.rgb returns an opaque colour.
        int r = scaleChannel(amount, Color.red(colour));
        int g = scaleChannel(amount, Color.green(colour));
        int b = scaleChannel(amount, Color.blue(colour));
        return Color.rgb(r, g, b);
    }

    /** Lift a projected point up by {@code units} screen px. */
    public static Offset lift(Offset point, float units) {
        // Screen y grows downward, so lift(p, 175) gives a point 175 px above p.
        return new Offset(point.x, point.y - units);
    }

    /** Project isometric world units onto flat board pixels. */
    public static Offset isoPoint(float x, float y) {
        // +x moves right and down, +y moves left and down: isoPoint(1, 1) = (0, 46), so x - y sets
        // the column and x + y the depth.
        return new Offset((x - y) * RX / 2, (x + y) * RY / 2);
    }

    /** Project board units onto flat board pixels, offset to the board origin. */
    public static Offset boardPoint(float x, float y) {
        // For example, boardPoint(10, 0) = (460 + 640, 230 + 178) = (1100, 408).
        Offset center = isoPoint(x, y);
        return new Offset(center.x + OX, center.y + OY);
    }

    /** One chibi bot pawn. Draws shadow, body, eyes and the state
     *  expression. Returns the head top y so the label pass can place the
     *  label. */
    public final float drawToken(Canvas canvas, float cx, float cy, int colour,
                            float t, int seed, String state, boolean final_, boolean alive) {
        // Breath and idle sway; a gliding token breathes faster and hops.
        double phase = 2.2 * t + seed;
        // The sway is at most 1.62 px; seed offsets the phase so tokens don't move in step.
        float idle = (float)Math.sin(phase) * TOKEN * 0.03f;
        // final_ selects the gliding look: a hop of up to 6.48 px and a faster breath of ±5%
        // instead of ±2.5%.
        float bob = final_ ? (float)Math.abs(Math.sin(9.0f * t)) * TOKEN * 0.12f : 0f;
        float breathe = final_ ? (float)Math.sin(18.0f * t) * 0.05f
                : (float)Math.sin(phase) * 0.025f;
        // Breathing trades width for height: at breathe 0.025 the body is 27.675 wide and 29.484
        // tall.
        float width = (breathe + 1f) * 27f;
        float bodyHeight = (1f - breathe) * 30.24f;
        // cy is the foot point; top is the centre the body path is drawn around, raised by the hop
        // and shifted by the sway.
        float top = cy - bodyHeight - bob + idle;

        // Shadow + body. The active token pulses its alpha.
        int bodyAlpha = alive
                ? Math.round(255 * (0.55f + 0.25f * (float)Math.sin(4f * t)))
                : 255;
        paint.setShader(null);
        paint.setColor(Color.argb(Math.round(bodyAlpha * 0.28f), 0, 0, 0));
        rect.set(cx - width * 0.9f, cy - width * 0.32f, cx + width * 0.9f, cy + width * 0.32f);
        canvas.drawOval(rect, paint);
        RadialGradient light = shaderCache.get(colour);
        if (light == null) {
            // Centre and radius are in the unit space that scale(TOKEN) sets up below, so the
            // highlight sits up and left of the body centre.
            light = new RadialGradient(-0.35f, -0.4f, 0.75f,
                            new int[]{shadeColor(0.45f, colour), colour, shadeColor(-0.35f, colour)},
                            new float[]{0f, 0.6f, 1f},
                            Shader.TileMode.CLAMP);
            shaderCache.put(colour, light);
        }
        canvas.save();
        canvas.translate(cx, top);
        canvas.scale(TOKEN, TOKEN);
        float u = width / TOKEN, v = bodyHeight / TOKEN;
        path.reset();
        path.moveTo(-u, v * 0.35f);
        // Two cubics run from the left shoulder over the top and back under the bottom, closing at
        // (-u, 0.35v).
        path.cubicTo(-u * 1.05f, -v * 1.05f, u * 1.05f, -v * 1.05f, u, v * 0.35f);
        path.cubicTo(u * 0.95f, v * 0.95f, -u * 0.95f, v * 0.95f, -u, v * 0.35f);
        paint.setShader(light);
        // Calling setAlpha after setShader makes the gradient fade with the pulse as well.
        paint.setAlpha(bodyAlpha);
        canvas.drawPath(path, paint);
        // The shader is cleared before restore so the eyes and expressions draw with plain
        // colours.
        paint.setShader(null);
        canvas.restore();
        
        // Eyes, with an occasional blink.
        boolean isBlinking = (int)Math.floor(t * 10 + seed * 7) % 47 == 0f; 
        float eyeScaleY = isBlinking ? 0.15f : 1f;
        float eyeW = 5.4f, eyeH = 7.0199995f;
        float gaze = final_ ? 0.25f : (float)Math.sin(t * 0.7 + seed) * 0.18f;
        for (int side = -1; side <= 1; side += 2) {
            paint.setColor(Color.argb(bodyAlpha, 255, 255, 255));
            float eyeX = cx + side * width * 0.33f;
            float cmX = eyeX + gaze * width * 0.3f;
            float cmY = top - bodyHeight * 0.12f;
            rect.set(cmX - eyeW, cmY - eyeH * eyeScaleY, cmX + eyeW, cmY + eyeH * eyeScaleY);
            canvas.drawOval(rect, paint);
            paint.setColor(Color.argb(bodyAlpha, 17, 17, 17));
            float pW = 2.7f, pH = 3.78f;
            // Pupils shift 0.45 of the gaze offset against 0.3 for the whites, so they travel
            // further and read as a sideways look.
            float ppX = eyeX + gaze * width * 0.45f;
            float ppY = top - bodyHeight * 0.08f;
            rect.set(ppX - pW, ppY - pH * eyeScaleY, ppX + pW, ppY + pH * eyeScaleY);
            canvas.drawOval(rect, paint);
        }

        // State expressions.
        if (STATE_WORKING.equals(state) && !final_) {
            // blush + bobbing dots (settled tokens)
            paint.setColor(shadeColor(0.2f, colour));
            // Each dot bounces up to 4 px; the +side phase keeps the left and right dots out of
            // step.
            for (int side = -1; side <= 1; side += 2) {
                canvas.drawCircle(cx + side * width * 0.55f,
                        top + bodyHeight * 0.62f - (float)Math.abs(Math.sin(14f * t
                                + side)) * 4, 4.3199997f, paint);
            }
        } else if (STATE_DONE.equals(state)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.rgb(0x11, 0x11, 0x11));
            float arcY = top + bodyHeight * 0.2f;
            rect.set(cx - 4.86f, arcY - 4.86f, cx + 4.86f, arcY + 4.86f);
            // Arc angles run clockwise from 3 o'clock, so 27° swept through 126° traces the lower
            // part of a 4.86 px circle, a smile.
            canvas.drawArc(rect, 27, 126, false, paint);
            paint.setStyle(Paint.Style.FILL);
        } else if (STATE_ERROR.equals(state)) {
            // The centre alignment set here stays on textPaint until the label pass sets LEFT.
            textPaint.setColor(palette.red);
            textPaint.setTextSize(18.9f);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("!", cx + width, top - bodyHeight, textPaint);
        }
        // The label pass puts each label's bottom edge 8 px above this head top.
        return top - bodyHeight;
    }

    /** Blit the captain icon at a board position (anchor = icon center). */
    public final void drawIcon(Canvas canvas, Offset point, float scale) {
        canvas.save();
        // The icon was baked at this same fit scale with its anchor at (70, 40). Shifting by that
        // offset centres it, and 1/scale undoes the canvas scale so its pixels land one-to-one.
        // The blit uses paint's current alpha.
        canvas.translate(point.x - 70, point.y - 40);
        canvas.scale(1 / scale, 1 / scale);
        canvas.drawBitmap(iconBitmap, 0, 0, paint);
        canvas.restore();
    }

    /**
     * At least one point is needed, since points[0] throws ArrayIndexOutOfBoundsException on an
     * empty array. Any shader on paint stays set, and the style returns to fill afterwards.
     */
    public final void strokePolygon(Canvas canvas, int colour, float width, Offset ... points) {
        path.reset();
        path.moveTo(points[0].x, points[0].y);
        for (int i = 1; i < points.length; i++) path.lineTo(points[i].x, points[i].y);
        path.close();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(colour);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Builds the path as strokePolygon does but fills with a plain colour; the polygon stays in
     * path after the call.
     */
    public final void fillPolygon(Canvas canvas, int colour, Offset ... points) {
        path.reset();
        path.moveTo(points[0].x, points[0].y);
        for (int i = 1; i < points.length; i++) path.lineTo(points[i].x, points[i].y);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(colour);
        canvas.drawPath(path, paint);
    }

    /** Toggle the realtime frame loop. */
    public final void setAnimating(boolean animating) {
        this.animating = animating;
        // Clearing the queued callback first leaves at most one frame pending; invalidate starts
        // the chain, and each onDraw posts the next frame.
        removeCallbacks(frameCallback);
        if (animating) invalidate();
    }

    @Override
    public final void onDetachedFromWindow() {
        // This also clears animating, so a reattached view stays still until setAnimating(true) is
        // called.
        setAnimating(false);
        super.onDetachedFromWindow();
    }

    // Drop the cached bitmaps so the next draw rebuilds them at the new size.
    @Override
    public final void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Recycling frees pixel memory now; nulling the fields makes onDraw, which tests
        // backgroundBitmap, rebuild all three at the new size.
        if(backgroundBitmap != null) backgroundBitmap.recycle();
        if(boardBitmap != null) boardBitmap.recycle();
        if(iconBitmap != null) iconBitmap.recycle();
        iconBitmap = null;
        boardBitmap = null;
        backgroundBitmap = null;
    }

    // Stop the frame loop whenever the window is hidden; resume on visible.
    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Becoming visible calls invalidate, which restarts the loop because onDraw posts the next
        // tick.
        if (visibility != VISIBLE) removeCallbacks(frameCallback);
        else if (animating) invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The bitmaps can't be sized before layout gives the view a width.
        if (getWidth() == 0) return;
        if (backgroundBitmap == null) {
            // A 1000x1000 view gives min(0.78125, 1.389) = 0.78125 and a 1000x563 bitmap; Math.max
            // keeps each side at least 1, since createBitmap rejects zero sizes.
            float scale = Math.min(getWidth() / 1280f, getHeight() / 720f);
            // No alpha channel is needed, because the sky gradient covers the whole bitmap.
            backgroundBitmap = Bitmap.createBitmap(Math.max(1, Math.round(1280 * scale)), Math.max(1, Math.round(720 * scale)), Bitmap.Config.RGB_565);
            Canvas ctx = new Canvas(backgroundBitmap);
            ctx.scale(scale, scale);
            int oc = palette.background;
            
            // Sky
            paint.setAlpha(255);
            // The -0.6 shade at the bottom is the same one used later to fill the letterbox
            // margins.
            paint.setShader(new LinearGradient(0, 0, 0, 720, shadeColor(-0.35f, oc), shadeColor(-0.6f, oc), Shader.TileMode.CLAMP));
            ctx.drawRect(0, 0, 1280, 720, paint);
            paint.setShader(null);
            
            Offset sw = boardPoint(0, 0), se = boardPoint(10, 0), nw = boardPoint(0, 10), ne = boardPoint(10, 10);
            
            // Left wall
            paint.setShader(new LinearGradient(0, sw.y - 250, 0, sw.y + 120, shadeColor(0.1f, oc), shadeColor(-0.15f, oc), Shader.TileMode.CLAMP));
            // Each wall is a quad from two deck corners up 250 px; its gradient spans 250 px above
            // to 120 px below the back corner.
            path.reset(); path.moveTo(nw.x, nw.y - 250); path.lineTo(sw.x, sw.y - 250); path.lineTo(sw.x, sw.y); path.lineTo(nw.x, nw.y); path.close();
            ctx.drawPath(path, paint);
            
            // Right wall
            paint.setShader(new LinearGradient(0, sw.y - 250, 0, sw.y + 120, shadeColor(0.16f, oc), shadeColor(-0.08f, oc), Shader.TileMode.CLAMP));
            path.reset(); path.moveTo(sw.x, sw.y - 250); path.lineTo(se.x, se.y - 250); path.lineTo(se.x, se.y); path.lineTo(sw.x, sw.y); path.close();
            ctx.drawPath(path, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(alpha(0.35f, palette.muted));
            ctx.drawLine(sw.x, sw.y - 250, sw.x, sw.y, paint);
            paint.setStyle(Paint.Style.FILL);

            // Cargo
            for(int col = 0; col < 3; col++) {
                // Three stacks along the left wall at y 1.6–3.6, 4.2–6.2 and 6.8–8.8, each a panel
                // from 70 to 175 px above the deck.
                Offset fw = boardPoint(0, 1.6f + col * 2.6f), fe = boardPoint(0, 3.6f + col * 2.6f);
                fillPolygon(ctx, shadeColor(-0.55f, oc), lift(fw, 175), lift(fe, 175), lift(fe, 70), lift(fw, 70));
                ctx.save();
                // The clip comes from the panel polygon that fillPolygon just left in path.
                ctx.clipPath(path);
                for(int row = 0; row < 9; row++) {
                    // The panel edge is split into 9 equal strips; ax, ay is each strip's left
                    // foot, 70 px up.
                    float ax = (fe.x - fw.x) * (row / 9f) + fw.x;
                    float ay = (fe.y - fw.y) * (row / 9f) + fw.y - 70;
                    // Strip height above the foot is name + 20 px, hashed from col and row. The
                    // extra 1 px of width below overlaps the next strip.
                    long name = BotStore.stableHash("b" + col + row) % 60;
                    paint.setColor(shadeColor(-0.25f, oc));
                    float roof = ay - (name + 20);
                    ctx.drawRect(ax, roof, ax + (fe.x - fw.x) / 9f + 1, ay + 30, paint);
                    paint.setColor(alpha(0.55f, palette.accent));
                    for(int entry = 0; entry < 3; entry++) {
                        // Each of three marks is drawn only when its hash mod 3 is zero, each one
                        // 5 px right and 7 px lower than the one before.
                        if (BotStore.stableHash("l" + col + row + entry) % 3 == 0) {
                            ctx.drawRect(ax + 3 + entry * 5, roof + 6 + entry * 7,
                                    ax + 5 + entry * 5, roof + 9 + entry * 7, paint);
                        }
                    }
                }
                // The clip is dropped before the outline is stroked, so the stroke's outer half is
                // kept.
                ctx.restore();
                strokePolygon(ctx, alpha(0.5f, palette.muted), 2, lift(fw, 175), lift(fe, 175), lift(fe, 70), lift(fw, 70));
            }

            // Captain cabin
            fillPolygon(ctx, shadeColor(-0.42f, oc), lift(boardPoint(0, 8.3f), 150), lift(boardPoint(0, 9.7f), 150), boardPoint(0, 9.7f), boardPoint(0, 8.3f));
            // The cabin is a 150 px panel at y 8.3–9.7 on the left wall, near where gliding tokens
            // start; the dot sits 8 px right of its near edge and 75 px up.
            strokePolygon(ctx, alpha(0.6f, palette.muted), 2, lift(boardPoint(0, 8.3f), 150), lift(boardPoint(0, 9.7f), 150), boardPoint(0, 9.7f), boardPoint(0, 8.3f));
            paint.setColor(alpha(0.9f, palette.accent));
            ctx.drawCircle(boardPoint(0, 9.7f).x + 8, boardPoint(0, 9.7f).y - 75, 3, paint);
            
            // Deck
            for(int col = 0; col < 10; col++) {
                for(int row = 0; row < 10; row++) {
                    // Tiles with odd col + row are 5% darker, and the rest 3% lighter.
                    boolean triangle = (col + row) % 2 == 1;
                    fillPolygon(ctx, shadeColor(triangle ? -0.05f : 0.03f, oc),
                            boardPoint(col, row), boardPoint(col + 1, row), boardPoint(col + 1, row + 1), boardPoint(col, row + 1));
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(alpha(0.12f, palette.muted));
            for(int i = 0; i <= 10; i++) {
                Offset a1 = boardPoint(i, 0), b1 = boardPoint(i, 10), a2 = boardPoint(0, i), b2 = boardPoint(10, i);
                ctx.drawLine(a1.x, a1.y, b1.x, b1.y, paint);
                ctx.drawLine(a2.x, a2.y, b2.x, b2.y, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            strokePolygon(ctx, alpha(0.45f, palette.muted), 2, sw, se, ne, nw);

            // Hatch
            fillPolygon(ctx, alpha(0.08f, palette.muted), boardPoint(1.5f, 1.4f), boardPoint(9.2f, 1.4f), boardPoint(9.2f, 9.2f), boardPoint(1.5f, 9.2f));

            // Flag mast
            Offset fp = boardPoint(9.3f, 0.6f);
            // A 28x26 rounded base sits at world (9.3, 0.6).
            paint.setColor(shadeColor(0.2f, oc));
            rect.set(fp.x - 14, fp.y - 26, fp.x + 14, fp.y);
            ctx.drawRoundRect(rect, 5, 5, paint);
            paint.setColor(palette.accent);
            for(int entry = 0; entry < 6; entry++) {
                ctx.save();
                // Six ovals form the flag. Each is rotated by its index in radians about its own
                // centre, spread in x by cos(entry) * 12, and raised 40, 50 or 60 px.
                float ax = (float)(fp.x + Math.cos(entry) * 12);
                float ay = fp.y - 40 - (entry % 3) * 10;
                ctx.rotate((float)Math.toDegrees(entry), ax, ay);
                rect.set(ax - 8, ay - 16, ax + 8, ay + 16);
                ctx.drawOval(rect, paint);
                ctx.restore();
            }

            // Sign: baked to its own bitmap so it can flicker per frame.
            float bs = Math.min(getWidth() / 1280f, getHeight() / 720f);
            boardBitmap = Bitmap.createBitmap(Math.max(1, Math.round(360 * bs)), Math.max(1, Math.round(300 * bs)), Bitmap.Config.ARGB_8888);
            Canvas ictx = new Canvas(boardBitmap);
            ictx.scale(bs, bs);
            // tA = (837.8, 276.9) and tB = (1035.6, 375.8) give midpoint (936.7, 326.35), so
            // titleX = 756.7 and titleY = 8.35. The 180 and 150 match the translate below, putting
            // the text centre 168 px above the midpoint.
            Offset tA = boardPoint(4.3f, 0), tB = boardPoint(8.6f, 0);
            titleX = (tA.x + tB.x) / 2 - 180;
            titleY = (tA.y + tB.y) / 2 - 168 - 150;
            ictx.translate(180, 150);
            // Skew adds half of x to y, matching the right wall's slope of 23 px per 46 px. The
            // 240x80 frame then spans y -100 to 100, inside the 300-tall bitmap.
            ictx.skew(0, 0.5f);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(46);
            textPaint.setTypeface(Typeface.create(typeface, Typeface.BOLD_ITALIC));
            textPaint.setColor(palette.cyan);
            textPaint.setShadowLayer(22, 0, 0, palette.cyan);
            // The first pass draws a wide cyan glow and the second a 70% white core with a tighter
            // glow.
            ictx.drawText("ship it", 0, 16, textPaint);
            textPaint.setShadowLayer(8, 0, 0, palette.cyan);
            textPaint.setColor(alpha(0.7f, 0xffffffff));
            ictx.drawText("ship it", 0, 16, textPaint);
            // The shadow and italic are undone because textPaint is reused for the error mark and
            // the labels.
            textPaint.clearShadowLayer();
            textPaint.setTypeface(Typeface.create(typeface, Typeface.BOLD));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(alpha(0.8f, palette.cyan));
            rect.set(-120, -40, 120, 40);
            ictx.drawRoundRect(rect, 14, 14, paint);
            paint.setStyle(Paint.Style.FILL);

            // Captain icon: a small isometric block with a wedge and a badge,
            // baked to a bitmap drawn per slot via drawIcon.
            iconBitmap = Bitmap.createBitmap(Math.max(1, Math.round(140 * bs)), Math.max(1, Math.round(90 * bs)), Bitmap.Config.ARGB_8888);
            Canvas kctx = new Canvas(iconBitmap);
            kctx.scale(bs, bs);
            kctx.translate(70, 40);
            // Relative to the anchor, the top face corners are bn (-12.65, -22.425), be (44.85,
            // 6.325), bse (12.65, 22.425) and bsw (-44.85, -6.325).
            Offset bn = isoPoint(-0.625f, -0.35f), be = isoPoint(0.625f, -0.35f),
                    bse = isoPoint(0.625f, 0.35f), bsw = isoPoint(-0.625f, 0.35f);
            // The two side faces hang 32 px below the front edges and are filled before the top
            // face, which overlaps their seams.
            fillPolygon(kctx, shadeColor(-0.3f, oc), bsw, bse, new Offset(bse.x, bse.y + 32), new Offset(bsw.x, bsw.y + 32));
            fillPolygon(kctx, shadeColor(-0.18f, oc), bse, be, new Offset(be.x, be.y + 32), new Offset(bse.x, bse.y + 32));
            fillPolygon(kctx, shadeColor(0.28f, oc), bn, be, bse, bsw);
            strokePolygon(kctx, alpha(0.4f, palette.muted), 1.5f, bn, be, bse, bsw);
            Offset wedge = isoPoint(0.28f, 0.02f);
            fillPolygon(kctx, shadeColor(0.5f, oc), new Offset(wedge.x - 20, wedge.y), new Offset(wedge.x + 2, wedge.y - 11),
                    new Offset(wedge.x + 24, wedge.y), new Offset(wedge.x + 2, wedge.y + 11));
            fillPolygon(kctx, shadeColor(-0.4f, oc), new Offset(wedge.x - 20, wedge.y), new Offset(wedge.x + 2, wedge.y + 11),
                    new Offset(wedge.x + 2, wedge.y + 11 - 17), new Offset(wedge.x - 20, wedge.y - 17));
            paint.setColor(alpha(0.8f, palette.muted));
            kctx.drawCircle(wedge.x - 9, wedge.y - 8.5f + 3, 2.2f, paint);
            Offset badge = isoPoint(-0.35f, -0.1f);
            paint.setColor(shadeColor(-0.1f, palette.darkForeground));
            rect.set(badge.x - 5, badge.y - 11, badge.x + 5, badge.y);
            kctx.drawRoundRect(rect, 2, 2, paint);
        }

        // One timestamp per frame: time drives every animation, and now is reused to budget the
        // next frame's delay.
        long now = SystemClock.uptimeMillis();
        float time = (now - startMs) / 1000f;
        float s = Math.min(getWidth() / 1280f, getHeight() / 720f);
        paint.setAlpha(255);
        canvas.drawColor(shadeColor(-0.6f, palette.background));
        canvas.save();
        // Centres the board; the 1000x1000 example is offset by (0, 218.75). The background blit
        // comes before scale(s, s) because it is already at device size.
        canvas.translate((getWidth() - 1280 * s) / 2, (getHeight() - 720 * s) / 2);
        canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
        canvas.scale(s, s);

        // Sign overlay (pre-baked bitmap + flicker alpha), drawn in board
        // units so it lands on the board.
        float flk = (int)Math.floor(time * 10) % 53 == 0 ? 0.35f : 0.82f + 0.18f * (float)(Math.sin(time * 3.1) * Math.sin(time * 7.3));
        // One tenth-second in every 5.3 s dims the sign to 0.35. Otherwise the product of the two
        // sines keeps it between 0.64 and 1.0, which is alpha 163 to 255.
        paint.setAlpha(Math.round(flk * 255));
        canvas.save();
        // 1/s cancels the board scale so the device-resolution bitmap blits one-to-one at titleX,
        // titleY.
        canvas.translate(titleX, titleY); canvas.scale(1/s, 1/s);
        canvas.drawBitmap(boardBitmap, 0, 0, paint);
        canvas.restore();
        paint.setAlpha(255);

        // Token slots: a centred grid of 3 or 4 columns holding 6 to 16
        // slots. Past 16 bots the +N chip says how many are off board.
        int n = ((List<?>) itemStore.target).size() + (pendingItem != null ? 1 : 0);
        // n = 0 gives 6 slots, 3 columns and 2 rows, steps 2.9, first slot (2.3, 3.75). n = 10
        // gives 4 columns and 3 rows, steps 2.3, first slot (1.75, 2.9).
        int slots = Math.min(16, Math.max(6, n));
        int cols = slots <= 6 ? 3 : 4;
        int rows = (slots + cols - 1) / cols;
        double stepC = cols == 3 ? 2.9 : 2.3, stepR = rows <= 2 ? 2.9 : 2.3;
        double x0 = 5 - (cols - 1) * stepC / 2 + 0.2, y0 = 5 - (rows - 1) * stepR / 2 + 0.2;
        double[][] slotA = new double[slots][];
        // slot % cols and slot / cols are integer operations, so slots fill left to right, then
        // row by row.
        for (int slot = 0; slot < slots; slot++) slotA[slot] = new double[]{x0 + slot % cols * stepC, y0 + slot / cols * stepR};
        java.util.ArrayList<AmplitudeBuffer> items = new java.util.ArrayList<>();
        for (int slot = 0; slot < slots; slot++) {
            // The slot's world coordinates are read back later from item.samples[0] and [1].
            AmplitudeBuffer item = new AmplitudeBuffer(slotA[slot]);
            if (slot < ((List<?>) itemStore.target).size() && slot < 16) item.owner = (Bot) ((List<?>) itemStore.target).get(slot);
            items.add(item);
        }
        if (pendingItem != null) {
            // The ghost takes the slot after the listed bots. With 5 bots it takes slot 5; with 16
            // or more it takes slot 15 and replaces the bot placed there.
            AmplitudeBuffer ghost = items.get(Math.min(Math.min(((List<?>) itemStore.target).size(), 16), slots - 1));
            String glyph = pendingItem.name.isEmpty() ? "\u2026" : pendingItem.name;
            // An unnamed entry shows an ellipsis in the accent colour written as #rrggbb, with
            // alpha masked off to leave six hex digits.
            String pendingColor = pendingItem.name.isEmpty() ? String.format("#%06x", palette.accent & 0xffffff)
                    : BotStore.parseColor(null, pendingItem.name);
            ghost.owner = new Bot("__pending", glyph, pendingItem.label, pendingColor, "idle", "",
                    pendingItem.provider, "");
            ghost.active = true;
        }
        // Draw order follows this sort, and later tokens and icons paint over earlier ones.
        java.util.Collections.sort(items, new KeyComparator(3));

        // Draw every token and collect its label for a second pass.
        java.util.ArrayList<Object[]> labels = new java.util.ArrayList<>();
        for (AmplitudeBuffer item : items) {
            Bot e = item.owner;
            Offset position = boardPoint((float)item.samples[0], (float)item.samples[1]);
            // The icon's alpha is reset to 255 before the next item.
            if (e == null) {
                // Empty slot: only the captain icon.
                paint.setAlpha(190);
                drawIcon(canvas, position, s);
                paint.setAlpha(255);
                continue;
            }
            // Color.parseColor throws IllegalArgumentException on an unparseable string, so every
            // bot colour must parse.
            int colour = Color.parseColor(e.color);
            int seed = (int)(BotStore.stableHash(e.id) % 7);
            // 19.32 px is 0.42 of a tile, raising the token's foot above the slot's projected
            // point.
            float feetY = position.y - 19.32f;
            float drawX = position.x, drawY = feetY;
            float bobY = 0f;
            boolean animate = item.active || animStarts.containsKey(e.id);
            if (animate) {
                Float start = animStarts.get(e.id);
                // The first frame records the start time; an id already present keeps its time.
                if (start == null) { start = time; animStarts.put(e.id, start); }
                // k runs 0..1 over 3.2 s and the smoothstep eases it: k = 0.25 gives 0.15625, k =
                // 0.5 gives 0.5.
                float k = Math.min(1f, (time - start) / 3.2f);
                // Start point boardPoint(0.2, 9.2) = (226, 394.2), beside the captain cabin.
                Offset origin = boardPoint((float)0.2, (float) 9.2);
                // Glide in from the board corner to the slot (smoothstep).
                if (k < 1f) {
                    float eased = k * k * (3 - 2 * k);
                    drawX = origin.x + (position.x - origin.x) * eased;
                    bobY = origin.y + (feetY - origin.y) * eased;
                    drawY = bobY;
                    animate = true;
                } else {
                    // Once arrived the token draws settled; the active ghost keeps its start time
                    // so it doesn't glide again next frame.
                    animate = false;
                    if (!item.active) animStarts.remove(e.id);
                }
            }
            if (animate) {
                // A gliding token draws over its slot's icon, a settled one under it.
                drawIcon(canvas, position, s);
                // final_ = true makes drawToken hop and skip the working dots. Labels are only
                // queued here, so they all draw after every token.
                float hullFoot = drawToken(canvas, drawX, drawY, colour, time, seed, e.status, true, item.active);
                labels.add(new Object[]{drawX, hullFoot - 8, e.name, colour,
                        item.active ? pendingLabel : "", e.provider});
            } else {
                float hullFoot = drawToken(canvas, drawX, drawY, colour, time, seed, e.status, false, item.active);
                drawIcon(canvas, position, s);
                labels.add(new Object[]{drawX, hullFoot - 8, e.name, colour,
                        item.active ? pendingLabel : "", e.provider});
            }
        }

        // Second pass: a label above every token; provider names are cut
        // to 10 chars.
        for (Object[] entry : labels) {
            float cx = (Float)entry[0], top = (Float)entry[1];
            String name = (String)entry[2], status = (String)entry[4], difficulty = (String)entry[5];
            int colour = (Integer)entry[3];
            // Label: <dot> Name [provider] [status]
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(11);
            // Provider text over 10 chars is cut, and a null provider shows no chip.
            String label = difficulty == null ? "" : difficulty.length() > 10 ? difficulty.substring(0, 10) : difficulty;
            float tw = label.isEmpty() ? 0 : textPaint.measureText(label) + 10;
            textPaint.setTextSize(15);
            float nw = textPaint.measureText(name), statusW = status.isEmpty() ? 0 : textPaint.measureText(status) + 12;
            // Chip width is measured at 11 px and everything else at 15 px. Add 6 px before a chip
            // and 34 px for the dot and padding, capped at 270; a 60 px name alone gives 94 px.
            float left = Math.min(270, nw + statusW + tw + (tw > 0 ? 6 : 0) + 34);
            float x = cx - left / 2, h = 24;
            paint.setColor(alpha(0.86f, palette.background));
            rect.set(x, top - h, x + left, top);
            canvas.drawRoundRect(rect, 8, 8, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            paint.setColor(colour);
            // A dashed outline marks a label with a status, which here is only the active ghost;
            // the effect is then cleared for later fills.
            paint.setPathEffect(status.isEmpty() ? null : dashEffect);
            canvas.drawRoundRect(rect, 8, 8, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            float cy = top - h / 2;
            canvas.drawCircle(x + 13, cy, 4, paint);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // ascent is negative, so subtracting the mean of ascent and descent from the centre
            // line centres the glyphs vertically.
            float ty = cy - (metrics.ascent + metrics.descent) / 2;
            textPaint.setColor(palette.foreground);
            canvas.drawText(name, x + 23, ty, textPaint);
            if (!label.isEmpty()) {
                // The chip colour is keyed on the full provider string, not the cut label, and its
                // box is drawn at 20% alpha.
                int pc = Color.parseColor(BotStore.providerColor(difficulty));
                float bx = x + 23 + nw + 6;
                paint.setColor(alpha(0.2f, pc));
                rect.set(bx, cy - 7, bx + tw, cy + 7);
                canvas.drawRoundRect(rect, 4, 4, paint);
                textPaint.setTextSize(11);
                textPaint.setColor(pc);
                Paint.FontMetrics lm = textPaint.getFontMetrics();
                canvas.drawText(label, bx + 5, cy - (lm.ascent + lm.descent) / 2, textPaint);
                // Size returns to 15 so the status text matches the width statusW was measured at.
                textPaint.setTextSize(15);
            }
            if (!status.isEmpty()) { textPaint.setColor(palette.accent); canvas.drawText(status, x + left - statusW - 2, ty, textPaint); }
        }

        // Overflow chip: how many bots don't fit on the board.
        if (((List<?>) itemStore.target).size() > 16) {
            // Right-aligned at board (1240, 120), 40 px in from the right edge.
            textPaint.setTextSize(16);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setColor(palette.muted);
            String extra = String.format(overflowFormat, ((List<?>) itemStore.target).size() - 16);
            canvas.drawText(extra, 1280-40, 120, textPaint);
        }
        canvas.restore();
        // One realtime loop for the whole board: tick while animating.
        if (animating && getWindowVisibility() == VISIBLE) {
            // The delay subtracts the draw time: a 10 ms draw posts in 23 ms, and a draw of 33 ms
            // or more posts at once.
            long elapsed = SystemClock.uptimeMillis() - now;
            postDelayed(frameCallback, Math.max(0, FRAME_MS - elapsed));
        }
    }
}
