/*
 * Paints a CRT-style frame over the activity: scanlines, a colour mask, a vignette, a glare and a
 * brightness-driven dim layer inside a rounded screen area, plus an opaque bezel, an accent glow
 * and border, and a label below. attach shrinks the content frame to 94% and lays this view full
 * size over the decor view, so the bezel surrounds the shrunk content. onSizeChanged computes the
 * screen rectangle, the bezel path and the size-dependent shaders, and onDraw reuses them every
 * frame. The strong mode swaps every pattern colour and, on API 33 and later, adds a lens
 * RuntimeShader tied to the frame's layout.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class ScreenOverlayView extends View {
    public final Paint scanlinePaint;
    public final Paint maskPaint;
    public final Paint vignettePaint;
    public final Paint borderPaint;
    public final Paint glowPaint;
    /**
     * Drives the dim layer and the glow alpha in onDraw; at 1 there is no dimming.
     */
    public float brightness = 1.0f;
    public final DelayedTask warmUpTask = new DelayedTask(5, this);
    public final RectF screenRect = new RectF();
    public final Path bezelPath = new Path();
    public final Paint bezelPaint;
    public final Paint labelPaint;
    public final Paint glarePaint;
    /**
     * Chooses between the two colour sets for every pattern and the vignette stops.
     */
    public final boolean strong;
    /**
     * The palette accent with its alpha forced opaque; onDraw swaps in its own alpha for the glow.
     */
    public final int accentColor;

    public ScreenOverlayView(Context context, boolean z) {
        super(context);
        Paint paint = new Paint();
        this.scanlinePaint = paint;
        Paint paint2 = new Paint();
        this.maskPaint = paint2;
        this.vignettePaint = new Paint();
        Paint paint4 = new Paint(1);
        this.borderPaint = paint4;
        Paint paint5 = new Paint(1);
        this.glowPaint = paint5;
        this.bezelPaint = new Paint(1);
        this.labelPaint = new Paint(1);
        this.glarePaint = new Paint();
        this.strong = z;
        this.accentColor = ThemePalette.current().accent | -16777216;
        // every third row is darkened for the scanline effect
        Bitmap createBitmap = Bitmap.createBitmap(1, 3, Bitmap.Config.ARGB_8888);
        // Only the third pixel of the 1x3 tile is set and the other two stay transparent; REPEAT
        // tiling repeats this three-row pattern over the whole rectangle.
        createBitmap.setPixel(0, 2, z ? 1795162112 : 1207959552);
        // With REPEAT on both axes the 3x1 tile forms repeating three-pixel-wide columns.
        paint.setShader(new BitmapShader(createBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        // red, green and blue columns of the phosphor mask
        Bitmap createBitmap2 = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        createBitmap2.setPixel(0, 0, z ? 402587648 : 268369920);
        createBitmap2.setPixel(1, 0, z ? 302055168 : 184614656);
        createBitmap2.setPixel(2, 0, z ? 385876223 : 251658495);
        paint2.setShader(new BitmapShader(createBitmap2, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        // The glow and border are outlines stroked around the screen rectangle, not fills.
        paint4.setStyle(Paint.Style.STROKE);
        paint5.setStyle(Paint.Style.STROKE);
        setFocusable(false);
        setClickable(false);
        // Not focusable, not clickable and hidden from accessibility (2), so focus, input and
        // screen readers go to the views beneath.
        setImportantForAccessibility(2);
    }

    public static void attach(Activity activity, FrameLayout frameLayout, String str) {
        // Does nothing unless a frame is given and the mode is exactly "light" or "strong"; any
        // other string, including null, leaves the screen untouched.
        if (frameLayout == null || (!"light".equals(str) && !"strong".equals(str))) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        if (!(decorView instanceof ViewGroup)) {
            return;
        }
        // 0.94 matches the screen rectangle fraction in onSizeChanged, so the scaled content sits
        // inside the bezel opening.
        frameLayout.setScaleX(0.94f);
        frameLayout.setScaleY(0.94f);
        frameLayout.addOnLayoutChangeListener(new LayoutChangeListener2());
        ScreenOverlayView screenOverlayView = new ScreenOverlayView(activity, "strong".equals(str));
        ((ViewGroup) decorView).addView(screenOverlayView, new FrameLayout.LayoutParams(-1, -1));
        screenOverlayView.post(screenOverlayView.warmUpTask);
        // RuntimeShader exists only from API 33, so the lens effect is skipped below it and in
        // light mode; a layout is requested so the new layout listener gets a pass.
        if (screenOverlayView.strong && Build.VERSION.SDK_INT >= 33) {
            RuntimeShader createShader = LensShader.createShader();
            LensShader.setCurvature(createShader);
            frameLayout.addOnLayoutChangeListener(new LayoutChangeListener(1, createShader));
            frameLayout.requestLayout();
        }
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        // Drops a warm-up post still pending so it does not run after the view leaves the window.
        removeCallbacks(this.warmUpTask);
        super.onDetachedFromWindow();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // The corner radius is 2.2% of the height, the same as the bezel cut-out in onSizeChanged,
        // so the outlines line up with the bezel edge.
        float f = 0.022f * height;
        canvas.save();
        // The layers are clipped to the square-cornered screen rectangle; the bezel drawn after
        // restore covers their corners.
        canvas.clipRect(this.screenRect);
        canvas.drawRect(this.screenRect, this.scanlinePaint);
        canvas.drawRect(this.screenRect, this.maskPaint);
        canvas.drawRect(this.screenRect, this.vignettePaint);
        canvas.drawRect(this.screenRect, this.glarePaint);
        float f2 = this.brightness;
        // Dim alpha is (1 - brightness) x 255 x 0.8, so 0.5 gives 102 alpha black; the layer is
        // skipped at 0.985 and above.
        if (f2 < 0.985f) {
            canvas.drawColor(((int) ((1.0f - f2) * 255.0f * 0.8f)) << 24);
        }
        canvas.restore();
        // The bezel colour is set each frame because the same paint is turned to the accent for
        // the dot at the end.
        this.bezelPaint.setColor(-16053489);
        canvas.drawPath(this.bezelPath, this.bezelPaint);
        float f3 = 0.012f * height;
        this.glowPaint.setStrokeWidth(f3);
        // The accent's RGB with alpha brightness x 85, so full brightness gives 85 and a dimmer
        // screen fades the glow.
        this.glowPaint.setColor(this.accentColor & 16777215 | (((int) (this.brightness * 85.0f)) << 24));
        canvas.drawRoundRect(this.screenRect, f, f, this.glowPaint);
        // At least 2 px, so the border stays visible on short views.
        this.borderPaint.setStrokeWidth(Math.max(2.0f, 0.0045f * height));
        this.borderPaint.setColor(this.accentColor);
        canvas.drawRoundRect(this.screenRect, f, f, this.borderPaint);
        float measureText = this.labelPaint.measureText("OMARCHY TV");
        float bottom = this.screenRect.bottom;
        // The baseline is 62% of the way down the strip below the screen. For a 1080 px height the
        // bottom is 1038.96 and the baseline is 41.04 x 0.62 + 1038.96, about 1064.4.
        float baseline = (height - bottom) * 0.62f + bottom;
        // The text is centred and then shifted left by the glow width, and the dot is placed the
        // same distance past the right end of the text.
        canvas.drawText("OMARCHY TV", (width - measureText) / 2.0f - f3, baseline, this.labelPaint);
        this.bezelPaint.setColor(this.accentColor);
        canvas.drawCircle(((measureText + width) / 2.0f) + f3, baseline - (0.005f * height), height * 0.0055f, this.bezelPaint);
    }

    @Override // android.view.View
    public final void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        // The screen takes 94% of each side, centred horizontally and raised by 0.8% of the
        // height. At 1920x1080 it is 1804.8 x 1015.2 with left 57.6 and top 23.76.
        float f = 0.94f * i;
        float f2 = 0.94f * i2;
        float f3 = (i - f) / 2.0f;
        float f4 = ((i2 - f2) / 2.0f) - (i2 * 0.008f);
        this.screenRect.set(f3, f4, f + f3, f4 + f2);
        float f5 = i2 * 0.022f;
        // bezel covers everything outside the rounded screen
        this.bezelPath.reset();
        // With EVEN_ODD the inner rounded rectangle cancels the outer one, leaving a frame that
        // covers only the area outside the screen.
        this.bezelPath.setFillType(Path.FillType.EVEN_ODD);
        this.bezelPath.addRect(0.0f, 0.0f, i, i2, Path.Direction.CW);
        this.bezelPath.addRoundRect(this.screenRect, f5, f5, Path.Direction.CW);
        // The radius is half the screen diagonal, so the dark stop reaches the corners; the centre
        // stays clear up to 50% (strong) or 58% (light) of the radius.
        this.vignettePaint.setShader(new RadialGradient(this.screenRect.centerX(), this.screenRect.centerY(), (float) Math.hypot(f / 2.0d, f2 / 2.0d), new int[]{0, 0, this.strong ? -1207959552 : -1946157056}, new float[]{0.0f, this.strong ? 0.5f : 0.58f, 1.0f}, Shader.TileMode.CLAMP));
        // A glare that runs from the screen's top-left corner to its centre and is clamped to the
        // end colour beyond that.
        this.glarePaint.setShader(new LinearGradient(this.screenRect.left, this.screenRect.top, this.screenRect.centerX(), this.screenRect.centerY(), 402653183, 16777215, Shader.TileMode.CLAMP));
        this.labelPaint.setTypeface(HomeUtils.getAppTypeface(getContext()));
        // Text size and glow radius scale with the view height, so the label keeps its proportion
        // on any screen.
        this.labelPaint.setTextSize(0.016f * i2);
        this.labelPaint.setLetterSpacing(0.6f);
        this.labelPaint.setColor(this.accentColor);
        this.labelPaint.setShadowLayer(i2 * 0.01f, 0.0f, 0.0f, this.accentColor);
    }
}
