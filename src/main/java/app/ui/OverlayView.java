package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;

import app.decoder.ActionCallback;
import player.PlaybackEngine;

import com.dorravio.home.CastPlayerActivity;

/**
 * An overlay View drawn above the video surface.
 * Two modes over the same surface:
 * - "vhs": scanlines from a tiled bitmap shader, a sweeping band and a small
 *   playback status HUD.
 * - "ascii": the current frame as colored characters, converted on a
 *   background thread.
 * In "normal" mode the View stays GONE.
 */
public final class OverlayView extends View {
    /**
     * Any mode string other than "vhs" or "ascii" falls back to this value.
     */
    private static final String DEFAULT_MODE = "normal";

    public final SurfaceView surfaceView;
    public final ActionCallback playback;
    public final Runnable readyRunnable;
    public final Paint scanlinePaint = new Paint();
    public final Paint gradientPaint = new Paint();
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint asciiPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public String mode = DEFAULT_MODE;
    public long vhsStartTime;

    // Background ASCII pipeline:
    public HandlerThread asciiThread;
    public Handler asciiHandler;
    public Bitmap bitmap;
    public char[][] asciiFrame;    // result for onDraw
    public boolean asciiReady;
    /**
     * NaN in both slots marks that no offset has been computed yet; setMode resets it to this
     * state on each entry into ascii mode.
     */
    public volatile float[] offset = {Float.NaN, Float.NaN};
    public final DelayedTask frameRunnable = new DelayedTask(2, this);

    public int cursorX;
    public int cursorY;

    /**
     * The view starts GONE and stays hidden until setMode selects "vhs" or "ascii".
     */
    public OverlayView(Context context, SurfaceView surfaceView, ActionCallback playback, Runnable readyRunnable) {
        super(context);
        this.surfaceView = surfaceView;
        this.playback = playback;
        this.readyRunnable = readyRunnable;
        ThemePalette palette = ThemePalette.current();

        // 4-pixel scanline texture: two clear rows, then two dark rows
        Bitmap scan = Bitmap.createBitmap(1, 4, Bitmap.Config.ARGB_8888);
        scan.setPixel(0, 0, 0x00000000);
        scan.setPixel(0, 1, 0x00000000);
        scan.setPixel(0, 2, 0x59000000); // 35%
        scan.setPixel(0, 3, 0x1e000000); // 12%
        // REPEAT on both axes tiles the 1x4 bitmap across the whole view, so the pattern recurs
        // every 4 pixels down the screen.
        scanlinePaint.setShader(new BitmapShader(scan, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

        labelPaint.setColor(Color.WHITE);
        labelPaint.setTypeface(HomeUtils.getAppTypeface(context));
        labelPaint.setLetterSpacing(0.10f);

        // ASCII text in the theme accent color, centered on each row:
        asciiPaint.setColor(0xff000000 | (palette.accent & 0xffffff));
        asciiPaint.setTypeface(HomeUtils.getAppTypeface(context));
        asciiPaint.setTextAlign(Paint.Align.CENTER);

        setVisibility(GONE);
    }

    public void setMode(String mode) {
        // An unrecognised mode is treated as "normal", so the view is hidden rather than left in a
        // half-set state.
        this.mode = "vhs".equals(mode) || "ascii".equals(mode) ? mode : DEFAULT_MODE;
        // The previous ascii worker is stopped before any new one starts, so at most one
        // conversion thread exists. quitSafely still lets already-queued messages run.
        mainHandler.removeCallbacks(frameRunnable);
        if (asciiThread != null) {
            asciiThread.quitSafely();
        }
        asciiThread = null;
        asciiHandler = null;
        asciiReady = false;
        // In normal mode the view does not receive touch events (the menu stays reachable)
        setVisibility(DEFAULT_MODE.equals(this.mode) ? View.GONE : View.VISIBLE);
        // ASCII mode: opaque black background so the movie page does not show through:
        setBackgroundColor("ascii".equals(this.mode) ? Color.BLACK : Color.TRANSPARENT);
        if ("vhs".equals(this.mode)) vhsStartTime = SystemClock.uptimeMillis();
        if ("ascii".equals(this.mode)) {
            cursorX = 0;
            cursorY = 0;
            asciiFrame = null;
            offset = new float[]{Float.NaN, Float.NaN};
            // Background worker for the frame conversion:
            asciiThread = new HandlerThread("cine-ascii");
            asciiThread.start();
            asciiHandler = new Handler(asciiThread.getLooper());
            // Posted right away so the first grid does not wait for the normal frame delay.
            mainHandler.post(frameRunnable); // immediate first grid
        }
        invalidate();
    }

    @Override public final void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Before layout the size is zero, and the cell size below would divide by it.
        if (w == 0 || h == 0) return;

        if ("ascii".equals(mode)) {
            char[][] frameText = asciiFrame;
            // Until the first conversion finishes, only the black background shows.
            if (frameText == null) return;
            // Cell size so that 72 columns and all rows fit on screen
            float cell = Math.min(w / 72.0f, h / (float) frameText.length);
            float textSize = cell;
            asciiPaint.setTextSize(textSize);
            // A glow in the text's own color at alpha 0x88, sized to the cell.
            asciiPaint.setShadowLayer(cell * 0.4f, 0, 0, Color.argb(0x88, Color.red(asciiPaint.getColor()), Color.green(asciiPaint.getColor()), Color.blue(asciiPaint.getColor())));
            // Grid centered vertically, each row centered horizontally:
            float baseline = (h - frameText.length * cell) / 2f - asciiPaint.ascent();
            for (int r = 0; r < frameText.length; r++) {
                canvas.drawText(frameText[r], 0, frameText[r].length, w / 2f, r * cell + baseline, asciiPaint);
            }
            return;
        }

        if (!"vhs".equals(mode)) return;

        // Scanlines: one draw call
        canvas.drawRect(0, 0, w, h, scanlinePaint);

        float bandHeight = h * 0.06f;
        long period = 7000;
        // t stays in [0, 7000), so the band repeats every 7 seconds counted from when vhs mode was
        // entered.
        long t = (SystemClock.uptimeMillis() - vhsStartTime) % period;
        float travel = h * 1.13f;
        // The band top runs from -0.08h to 1.05h. With h = 1000 that is -80 to 1050, so the band
        // enters above the screen and leaves below it.
        float top = -h * 0.08f + travel * t / period;
        // A new gradient is built on every frame because its coordinates follow the band's
        // position.
        gradientPaint.setShader(new LinearGradient(0, top, 0, top + bandHeight, new int[]{0x00000000, 0x1fffffff, 0x0dffffff, 0x00000000}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, top, w, top + bandHeight, gradientPaint);

        // Small HUD (top-left + bottom-right); playback status piggybacks on the VHS redraw
        ActionCallback p = playback;
        boolean playing = p.isPlaying();
        labelPaint.setTextSize(w * 0.024f);
        labelPaint.setShadowLayer(w * 0.0015f, w * 0.0015f, w * 0.0015f, Color.BLACK);
        float margin = w * 0.04f;
        // The label names the action a press would take, so "PAUSE" shows while playing.
        canvas.drawText(playing ? "PAUSE ‖" : "PLAY ▶", margin, h * 0.05f - labelPaint.ascent(), labelPaint);
        labelPaint.setTextSize(w * 0.020f);
        // This requires the callback's activity to be a CastPlayerActivity, otherwise the cast
        // throws. A null player shows 0.
        PlaybackEngine exo = ((CastPlayerActivity) p.activity).player;
        long ms = exo == null ? 0 : exo.getCurrentPosition();
        String time = "SP  " + HomeUtils.formatDuration(ms / 1000.0);
        canvas.drawText(time, w - margin - labelPaint.measureText(time), h - bandHeight - labelPaint.descent(), labelPaint);

        // Only the vhs path schedules another frame. Ascii redraws are driven by its own runnable.
        postInvalidateOnAnimation(); // keeps the sweep animating continuously
    }
}
