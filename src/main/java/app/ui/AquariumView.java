/*
 * Draws a full-screen animated screensaver in one of three ways: a banner of text art whose lit
 * cells reveal, drift and dissolve in a 7.5 s loop, a layered aquarium scene moved and drawn
 * through a shared SeaRenderer, or a classic aquarium laid out on a fixed 112 by 36 grid. onDraw
 * picks the path from aquariumMode and classicTheme, and each path schedules its own next frame
 * only while attached is set and frozenTime is negative. restart and pause reload cached settings,
 * reset the clocks and start or stop a daemon synth thread; the flags that thread reads are
 * volatile. Banner cell sizes stay zero until onSizeChanged derives them from the view size.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import app.config.ActionRunnable;
import app.config.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
 * Screensaver view with two modes:
 *  - ANSI banner: the configured art is revealed cell by cell with one of
 *    several effects, drifts slowly and dissolves before the next cycle.
 *  - Aquarium: a full-screen ANSI aquarium scene with a status HUD and an
 *    optional synth thread that follows the mute toggle.
 */
public final class AquariumView extends View {
    /**
     * Characters of the lit banner cells, in row-major order; index i lines up with columns[i],
     * rows[i], phaseA[i] and phaseB[i].
     */
    public final char[] glyphs;
    /**
     * Despite the names, columns[i] holds the row of lit cell i and rows[i] holds its column, and
     * every reader in this class uses them that way.
     */
    public final int[] columns, rows;
    /**
     * Per-cell random values in [0, 1), re-rolled by resetAnimation; phaseA sets each cell's delay
     * in the reveal effects and its vanish point in the fade-out, and phaseB jitters a second
     * parameter in some effects.
     */
    public final float[] phaseA, phaseB;
    /**
     * 96-step color ramp that cycles through the three theme colors and wraps back to the first,
     * indexed by column position plus a time offset.
     */
    public final int[] palette = new int[96];
    public final Random random = new Random();
    public final Paint fillPaint = new Paint();
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final DateFormat timeFormat;

    /**
     * Index of the current reveal effect in drawCellWithEffect; resetAnimation keeps it in 0..8
     * and never repeats the previous value.
     */
    public int sceneMode = 0, maxLineLength;
    public final int lineCount;
    /**
     * Uptime in ms at which the current banner cycle began; drawAnsi measures elapsed time from
     * it.
     */
    public long startTime = -1L;
    /**
     * seed offsets the per-column noise of the rain effect; cellWidth and cellHeight are the
     * banner cell size in pixels, with height always twice the width.
     */
    public float seed, cellWidth, cellHeight;
    public boolean showClock = true;
    /**
     * Set by restart and cleared by pause; the draw paths post further frames only while it is
     * true, so clearing it stops the animation loop after the current frame.
     */
    public boolean attached;
    /**
     * When non-null, replaces the clock caption in banner mode and is added to the aquarium HUD
     * header.
     */
    public String statusText;

    /* Aquarium state. */
    public boolean aquariumMode;
    public boolean classicTheme;
    /**
     * Zero point of the aquarium timeline; restart resets it so the scene starts again at part 1.
     */
    public long startUptime = SystemClock.uptimeMillis();
    /**
     * When zero or more, banner and aquarium drawing use this value in ms as the elapsed time and
     * stop posting new frames; restart sets it back to -1.
     */
    public long frozenTime = -1L;
    /**
     * Volatile because the synth thread and the UI thread both read or write the mute state.
     */
    public volatile boolean soundOn = true;
    /**
     * Guard read by startSynth so only one synth thread is started; volatile so a cleared flag is
     * seen by other threads.
     */
    public volatile boolean synthRunning = false;
    public Thread synthThread;
    /**
     * Per-channel meter levels for the classic HUD, mixed with a sine wobble while the synth runs.
     */
    public final float[] levels = { 0.45f, 0.55f, 0.40f, 0.30f };
    /**
     * Three theme colors the palette ramp is blended from, in order.
     */
    public final int[] themeColors;
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint clockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fractions in [0, 1) that shift the aquarium clock by up to 4% of the view size; they are
     * re-rolled once per wall-clock minute.
     */
    public float clockOffsetX, clockOffsetY;
    /**
     * Minute count since the epoch at which the clock offsets were last rolled; -1 forces a roll
     * on the first draw.
     */
    public int lastMinute = -1;
    /**
     * Share of the view width the banner may take, kept in [0.20, 0.85] by setWidthFraction.
     */
    public float widthFraction = 0.68f;
    /**
     * driftX and driftY are the banner's top-left start in pixels, and driftDirX and driftDirY are
     * a unit vector for its slow glide during a cycle.
     */
    public float driftX, driftY, driftDirX, driftDirY;
    /**
     * Uptime until which the HUD is forced fully visible after the mute toggle.
     */
    public long flashUntil;

    /**
     * Shared aquarium renderer: holds creatures, particles, sprites and the time of the last
     * frame, and is also handed to the non-classic synth task.
     */
    public final SeaRenderer ansiScene;

    /**
     * Builds the palette, paints and font, reads the screensaver settings, and parses the banner
     * art into flat per-cell arrays whose lengths never change afterwards.
     */
    public AquariumView(Context context) {
        super(context, null);
        TvSettings s = TvSettings.loadCached(context);
        // Three colors make the ramp: i = 40 gives pos 1.25, so palette[40] is one quarter of the
        // way from themeColors[1] to themeColors[2].
        themeColors = new int[] { s.themeDim, s.themeMode, s.themeSpec.cyan };
        // Near the end, idx is 2 and the modulo wraps the blend target back to themeColors[0], so
        // the ramp is a closed loop and the time offset in drawAnsi can cycle it without a jump.
        for (int i = 0; i < 96; i++) {
            float pos = i / 96f * themeColors.length;
            int idx = (int) pos;
            palette[i] = blendColor(
                    pos - idx, themeColors[idx % themeColors.length], themeColors[(idx + 1) % themeColors.length]);
        }

        Typeface mono = Typeface.MONOSPACE;
        // Any failure to load the app font leaves the platform monospace face in place, so every
        // paint below still gets a typeface.
        try {
            mono = HomeUtils.getAppTypeface(getContext());
        } catch (Exception ignored) {
        }
        textPaint.setTypeface(mono);
        textPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(mono);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setLetterSpacing(0.06f);
        labelPaint.setColor(s.themeSpec.foreground);
        statusPaint.setTypeface(mono);
        statusPaint.setTextAlign(Paint.Align.LEFT);
        // Follows the device's 12 or 24 hour setting.
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        aquariumMode = isAquariumTheme(s);
        // The classic aquarium is chosen only by the exact art value; aquariumMode can still be
        // true through screensaverMode with a different art.
        classicTheme = "aquarium-classic".equals(s.screensaverArt);
        soundOn = s.sound;
        ansiScene = new SeaRenderer(mono);

        // Blank lines are trimmed from the art before the row count and the widest line are
        // measured, so both sizes ignore leading and trailing empty lines.
        String[] lines = TvHelpers.trimBlankLines(TvHelpers.bannerText(context, s.screensaverArt));
        lineCount = lines.length;
        ArrayList<int[]> coords = new ArrayList<>();
        StringBuilder chars = new StringBuilder();
        maxLineLength = 0;
        // Every character except space and tab becomes one lit cell; for example a row 2 of " ab"
        // adds the row and column pairs (2, 1) and (2, 2) with glyphs 'a' and 'b'.
        for (int row = 0; row < lines.length; row++) {
            String line = lines[row];
            maxLineLength = Math.max(maxLineLength, line.length());
            // Lit cells: anything other than a space or a tab.
            for (int column = 0; column < line.length(); column++) {
                char ch = line.charAt(column);
                if (ch != ' ' && ch != '\t') {
                    coords.add(new int[] { row, column });
                    chars.append(ch);
                }
            }
        }
        // Copies the collected pairs into the parallel arrays; element 0 of each pair is the row
        // and goes into columns, element 1 is the column and goes into rows.
        columns = new int[coords.size()];
        rows = new int[coords.size()];
        glyphs = chars.toString().toCharArray();
        phaseA = new float[columns.length];
        phaseB = new float[columns.length];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = coords.get(i)[0];
            rows[i] = coords.get(i)[1];
        }
    }

    /**
     * True when either the art setting names one of the two aquarium scenes or the mode setting
     * asks for the aquarium.
     */
    public static boolean isAquariumTheme(TvSettings s) {
        return "aquarium".equals(s.screensaverArt) || "aquarium-classic".equals(s.screensaverArt)
                || "aquarium".equals(s.screensaverMode);
    }

    /** Linear interpolation between two 0xffRRGGBB colors; {@code t} is clamped to [0, 1]. */
    public static int blendColor(float t, int from, int to) {
        // Channels are interpolated separately and the result is truncated; t = 0.5 from
        // 0xff000000 to 0xffffffff gives 127 per channel, 0xff7f7f7f, and the alpha is always
        // forced to opaque whatever the inputs carry.
        t = Math.max(0, Math.min(1, t));
        int fr = (from >> 16) & 0xff, fg = (from >> 8) & 0xff, fb = from & 0xff;
        int a = (int) (fr + (((to >> 16) & 0xff) - fr) * t);
        int b = (int) (fg + (((to >> 8) & 0xff) - fg) * t);
        int c = (int) (fb + ((to & 0xff) - fb) * t);
        return 0xff000000 | (a << 16) | (b << 8) | c;
    }

    /**
     * Clamps to [0, 1] and then eases out: 0.5 maps to 1 - 0.125 = 0.875, so most of the motion
     * happens early.
     */
    public static float easeOutCubic(float value) {
        float t = Math.max(0, Math.min(1, value));
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /**
     * Block characters (full, top half, bottom half, left half, right half)
     * are drawn as rectangles covering their part of the cell; anything else
     * falls back to a regular {@link Canvas#drawText(String, float, float,
     * Paint)} call.
     */
    public final void drawGlyph(Canvas canvas, char glyph, float left, float top, int color) {
        // Every rectangle extends half a pixel past its cell edge so neighbouring blocks overlap
        // and no seam shows between them; fillPaint and textPaint are shared and recolored on each
        // call.
        Paint p = fillPaint;
        p.setColor(color);
        switch (glyph) {
            case '█' -> canvas.drawRect(left, top, left + cellWidth + 0.5f, top + cellHeight + 0.5f, p);
            case '▄' -> canvas.drawRect(left, top + cellHeight / 2f, left + cellWidth + 0.5f,
                    top + cellHeight + 0.5f, p);
            case '▀' -> canvas.drawRect(left, top, left + cellWidth + 0.5f, top + cellHeight / 2f + 0.5f, p);
            case '▌' -> canvas.drawRect(left, top, left + cellWidth / 2f + 0.5f, top + cellHeight + 0.5f, p);
            case '▐' -> canvas.drawRect(left + cellWidth / 2f, top, left + cellWidth + 0.5f,
                    top + cellHeight + 0.5f, p);
            default -> {
                Paint t = textPaint;
                t.setColor(color);
                // textPaint is center-aligned, so x is the cell middle, and the baseline sits at
                // 78% of the cell height.
                canvas.drawText(String.valueOf(glyph), left + cellWidth / 2f, top + cellHeight * 0.78f, t);
            }
        }
    }

    /**
     * Pool of noise characters for the scrambled frames of the reveal and fade-out effects.
     */
    private final String randomChars = "!<>-_\\/[]{}=+*^?#$%&01";
    /**
     * Draws one character picked at random from the pool, so the same cell flickers from frame to
     * frame.
     */
    public final void drawRandomGlyph(Canvas canvas, float left, float top, int color) {
        Paint t = textPaint;
        t.setColor(color);
        String s = String.valueOf(randomChars.charAt(random.nextInt(randomChars.length())));
        canvas.drawText(s, left + cellWidth / 2f, top + cellHeight * 0.78f, t);
    }

    /** Picks a new reveal effect (never the current one) and new per-cell phases. */
    public final void resetAnimation() {
        // Draws from eight values and shifts those at or above the current mode up by one, which
        // picks uniformly from 0..8 minus the current mode; with sceneMode 3, next 3 becomes 4 and
        // next 2 stays 2.
        int next = random.nextInt(8);
        sceneMode = next >= sceneMode ? next + 1 : next;
        // seed gives the rain effect a new column pattern on every cycle.
        seed = random.nextFloat() * 100f;
        for (int i = 0; i < phaseA.length; i++) {
            phaseA[i] = random.nextFloat();
            phaseB[i] = random.nextFloat();
        }
        // Restarts the cycle clock and then rolls a new drift position, so each cycle appears
        // somewhere else on screen.
        startTime = SystemClock.uptimeMillis();
        layoutBounds();
    }

    /** Re-roll the drift target so the banner glides around the screen. */
    public final void layoutBounds() {
        // Does nothing until the view has a size, since the safe area and cell sizes are not known
        // before then.
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        float pad = cellWidth * 1.6f;
        float textW = maxLineLength * cellWidth;
        // Shrink the reachable area so the banner and its caption never run off an edge.
        float textH = (lineCount + (showClock
                ? Math.min(1f, 8f / Math.max(1, lineCount)) * 0.41f * 1.15f * lineCount + 1.6f : 0)) * cellHeight;
        // textH adds the caption's height to the banner rows when the clock shows, using the same
        // label-height expression as onSizeChanged; the safe spans fall to 0 on a screen too small
        // for the banner plus padding of 1.6 cells on each side.
        float safeW = Math.max(0, w - textW - pad * 2);
        float safeH = Math.max(0, h - textH - pad * 2);
        // Utils.randomInRange gets the free span and the padding, giving one random start per axis
        // for the banner's top-left corner.
        driftX = Utils.randomInRange(random, safeW, pad);
        driftY = Utils.randomInRange(random, safeH, pad);
        // A random angle turned into a unit vector; drawAnsi scales it by up to 0.6 cell widths,
        // so the glide stays within the padding.
        float ang = (float) (random.nextFloat() * Math.PI * 2);
        driftDirX = (float) Math.cos(ang);
        driftDirY = (float) Math.sin(ang);
    }

    /**
     * Re-reads the cached settings so mode, theme and mute changes take effect, and restarts both
     * the aquarium clock and the banner cycle.
     */
    public final void restart() {
        attached = true;
        frozenTime = -1L;
        TvSettings s = TvSettings.loadCached(getContext());
        aquariumMode = isAquariumTheme(s);
        boolean was = classicTheme;
        classicTheme = "aquarium-classic".equals(s.screensaverArt);
        // A theme change also changes which runnable startSynth builds, so the old thread is
        // stopped first.
        if (was != classicTheme) stopSynth();
        soundOn = s.sound;
        startUptime = SystemClock.uptimeMillis();
        // Stopping unconditionally clears synthRunning, which lets the startSynth call below
        // always build a fresh thread for the current theme.
        stopSynth();
        // In aquarium mode the non-classic scene always starts the synth whatever the mute state;
        // only the classic theme leaves it off while muted.
        if (aquariumMode && (soundOn || !classicTheme)) startSynth(); else stopSynth();
        resetAnimation();
        invalidate();
    }

    /**
     * Clearing attached makes the draw paths stop posting frames, and the synth thread is stopped
     * at once.
     */
    public final void pause() {
        attached = false;
        stopSynth();
    }

    /** Starts the synth thread; the classic theme uses its own tracker loop. */
    public final synchronized void startSynth() {
        // synchronized together with stopSynth, so a start and a stop from different threads
        // cannot interleave on synthThread.
        if (synthRunning) return;
        synthRunning = true;
        Runnable r = classicTheme
                ? new ActionRunnable(4, this)
                : new TaskRunnable2(4, this, ansiScene);
        // Daemon thread, so a running synth does not keep the process alive.
        synthThread = new Thread(r, "Omarchy-ST3-Synth");
        synthThread.setDaemon(true);
        synthThread.start();
    }

    /**
     * Clears the run flag and interrupts the thread; dropping the reference lets the next
     * startSynth build a new one.
     */
    public final synchronized void stopSynth() {
        synthRunning = false;
        if (synthThread != null) {
            synthThread.interrupt();
            synthThread = null;
        }
    }

    /** Toggle synth mute; returns the new "on" state. */
    public final boolean toggleSound() {
        // Always flips the mute state and shows the HUD for 6 s; the synth thread is started or
        // stopped here only for the classic theme while attached in aquarium mode.
        soundOn = !soundOn;
        flashUntil = SystemClock.uptimeMillis() + 6000L;
        // In the other states the new soundOn is only stored and shown, and a running synth reads
        // it through the volatile field.
        if (!attached || !aquariumMode || classicTheme) {
            if (attached && aquariumMode) {
                if (soundOn) startSynth(); else stopSynth();
            }
            invalidate();
            return soundOn;
        }
        invalidate();
        return soundOn;
    }

    /**
     * Switches modes; the synth is touched only while attached, so a detached view just redraws
     * and waits for restart.
     */
    public void setAquariumMode(boolean mode) {
        aquariumMode = mode;
        if (!attached) {
            invalidate();
            return;
        }
        // Same start rule as restart: non-classic always runs the synth, classic only when sound
        // is on.
        if (mode && (soundOn || !classicTheme)) startSynth(); else stopSynth();
        invalidate();
    }

    /**
     * Only stores the flag; the banner layout and cell size use it the next time onSizeChanged or
     * layoutBounds runs.
     */
    public void setShowClock(boolean value) {
        showClock = value;
    }

    /**
     * Passing null goes back to the normal clock caption and HUD.
     */
    public void setStatusOverride(String status) {
        statusText = status;
        invalidate();
    }

    public void setWidthFraction(float fraction) {
        // Clamps to [0.20, 0.85] and, once the view has a size, re-runs the size logic with the
        // current size so cell sizes and drift area follow at once.
        widthFraction = Math.max(0.20f, Math.min(0.85f, fraction));
        if (getWidth() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    /**
     * Stops the synth when the view leaves its window, even if pause was never called.
     */
    @Override public final void onDetachedFromWindow() {
        stopSynth();
        super.onDetachedFromWindow();
    }

    @Override public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // First fit by width: widthFraction of the view split over the widest line, with a floor
        // of 4 px that the height cap below can still undercut.
        cellWidth = Math.max(4f, w * widthFraction / Math.max(1, maxLineLength));
        // Fit heights as well, so the clock caption is not drawn behind the last banner row.
        float rowsForHeight = (showClock
                ? Math.min(1f, 8f / Math.max(1, lineCount)) * 0.41f * 1.15f * lineCount + 1.6f : 0f) + lineCount;
        // Caps cellWidth so all banner and caption rows at height 2 x cellWidth fit in 80% of the
        // view height; for a 1920 x 1080 view, 0.68 fraction, 40 columns and 6 rows with the
        // clock, rowsForHeight is about 10.43, the cap is about 41.4, so cellWidth stays 32.64 and
        // cellHeight is 65.28.
        cellHeight = (cellWidth = Math.min(cellWidth, h * 0.80f / rowsForHeight / 2f)) * 2f;
        // Glyph text size is 80% of the cell height, so drawn text stays inside the cell.
        textPaint.setTextSize(cellHeight * 0.8f);
        // Caption height shrinks per line for banners taller than 8 rows and never drops below 14
        // px; with 6 rows and cellHeight 65.28 it is 0.41 x 6 x 65.28, about 160.6 px.
        labelPaint.setTextSize(Math.max(Math.min(1f, 8f / Math.max(1, lineCount)) * 0.41f * lineCount * cellHeight,
                14f));
        // The drift area depends on the new cell size, so it is rolled again after every resize.
        layoutBounds();
    }

    /**
     * Aquarium scenes draw themselves and then get an optional clock; banner mode draws its own
     * caption inside drawAnsi.
     */
    @Override public final void onDraw(Canvas canvas) {
        if (aquariumMode) {
            if (classicTheme) {
                drawStClassicAquarium(canvas);
            } else {
                drawAquarium(canvas);
            }
            // The aquarium clock appears only when no status override is set, since the override
            // is shown in the HUD instead.
            if (showClock && statusText == null && getWidth() != 0) {
                Date now = new Date();
                // Whole minutes since the epoch; the offsets are re-rolled only when this count
                // changes, so the clock stays still within a minute.
                int minute = (int) (now.getTime() / 60000L);
                if (minute != lastMinute) {
                    lastMinute = minute;
                    clockOffsetX = random.nextFloat();
                    clockOffsetY = random.nextFloat();
                }
                // Clock height is 5% of the view height, copied onto clockPaint each frame from
                // labelPaint's font and color at reduced alpha.
                float size = getHeight() * 0.05f;
                clockPaint.setTypeface(labelPaint.getTypeface());
                clockPaint.setTextAlign(Paint.Align.RIGHT);
                clockPaint.setTextSize(size);
                clockPaint.setColor(labelPaint.getColor());
                clockPaint.setAlpha(150);
                // Right-aligned with its baseline between 93% and 97% of the width and height,
                // depending on the current offsets.
                canvas.drawText(timeFormat.format(now), getWidth() * (0.97f - clockOffsetX * 0.04f),
                        getHeight() * (0.97f - clockOffsetY * 0.04f), clockPaint);
            }
            return;
        }
        drawAnsi(canvas);
    }

    // ------------------------------------------------------------------
    // ANSI banner mode.
    // ------------------------------------------------------------------

    private void drawAnsi(Canvas canvas) {
        // Clears to black first, so an empty banner or a view with no size still shows a black
        // screen.
        canvas.drawColor(0xff000000);
        if (columns == null || columns.length == 0 || getWidth() == 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        TvSettings s = TvSettings.loadCached(getContext());
        // Speed scales the cycle clock, not the frame rate: with "fast" at 1.75 the 7.5 s cycle
        // takes about 4.3 s of real time, with "slow" about 12.5 s.
        float speed = "slow".equals(s.speed) ? 0.6f : "fast".equals(s.speed) ? 1.75f : 1f;
        // A frozen frame uses frozenTime directly as the scaled elapsed time, skipping the speed
        // factor.
        long elapsed = frozenTime >= 0 ? frozenTime : Math.round((now - startTime) * speed);
        // Timeline in scaled ms: 0 to 1800 reveal effect, 1800 to 6800 steady and drifting, 6800
        // to 7500 fade-out, then a new effect starts from 0.
        if (frozenTime < 0 && elapsed >= 7500) {
            resetAnimation();
            elapsed = 0;
        }

        // The palette cycles every 24 s; frozen frames use a fixed offset.
        float offset = (frozenTime >= 0 ? 0.1f : (now % 24000L) / 24000f);
        // reveal runs 0 to 1 across the steady window; at elapsed 4300 it is 0.5 and the banner
        // has moved 0.3 cell widths along its drift direction.
        float reveal = Math.max(0, Math.min(1,
                (elapsed - 1800) / 5000f));
        float driftXPixels = driftDirX * reveal * cellWidth * 0.6f;
        float driftYPixels = driftDirY * reveal * cellWidth * 0.6f;
        float left = driftX + driftXPixels;
        float top = driftY + driftYPixels;
        // fadeIn reaches 1 at 1800 and fadeOut goes 0 to 1 from 6800 to 7500; at 7150 fadeOut is
        // 0.5.
        float fadeIn = Math.min(1, elapsed / 1800f);
        float fadeOut = elapsed > 6800 ? Math.min(1, (elapsed - 6800) / 700f) : 0;
        for (int i = 0; i < columns.length; i++) {
            // columns holds the row and rows the column, as set up in the constructor.
            int row = columns[i], col = rows[i];
            float x = left + col * cellWidth, y = top + row * cellHeight;
            // Palette index comes from the column scaled to 0.8 of the ramp plus the 24 s offset,
            // so colors run across the banner in bands and slide over time.
            float progress = (col / (float) maxLineLength * 0.8f + offset);
            int color = palette[(int) (progress * palette.length) % palette.length];
            // During fade-out each cell vanishes once fadeOut passes its phaseA value and shows
            // scrambled glyphs in the 0.12 before that; with phaseA 0.5 a cell scrambles from
            // fadeOut 0.38, elapsed about 7066, and is gone after 0.5.
            if (fadeOut > 0) {
                float cellFadeOut = phaseA[i];
                if (fadeOut > cellFadeOut) {
                    // Already gone.
                } else if (fadeOut > cellFadeOut - 0.12f) {
                    int fade = ThemePalette.themeColor(-11116663);
                    drawRandomGlyph(canvas, x, y, fade);
                } else {
                    drawGlyph(canvas, glyphs[i], x, y, color);
                }
            } else if (fadeIn >= 1) {
                drawGlyph(canvas, glyphs[i], x, y, color);
            } else {
                // Only the reveal phase goes through the chosen effect; after it every cell is
                // drawn plainly in its palette color.
                drawCellWithEffect(canvas, i, row, col, x, y, fadeIn, color);
            }
        }
        // The caption shows the status override when set, otherwise the current time.
        if (showClock || statusText != null) {
            String stamp = statusText == null ? timeFormat.format(new Date()) : statusText;
            // The caption sits 1.6 rows below the last banner row and is centered on the banner's
            // width, so it glides with the banner.
            float labelTop = top + (lineCount + 1.6f) * cellHeight;
            float labelY = labelTop + labelPaint.getTextSize() * 0.8f;
            float centerX = left + maxLineLength * cellWidth / 2;
            // Caption alpha reaches full once fadeIn hits 2/3, at elapsed 1200, and drops to 0
            // with fadeOut.
            labelPaint.setAlpha((int) ((1 - fadeOut) * (Math.min(1, fadeIn * 1.5f) * 255)));
            canvas.drawText(stamp, centerX, labelY, labelPaint);
        }
        if (frozenTime < 0 && attached) {
            // Slower refresh while the banner is fully shown and only drifts.
            boolean steady = elapsed >= 1800 && elapsed <= 6800;
            // Redraws every 250 ms during the steady window and about every 33 ms during the
            // reveal and fade-out; nothing is posted once frozen or detached.
            postInvalidateDelayed(steady ? 250 : 33);
        }
    }

    /**
     * Draws one cell during the reveal, with t = fadeIn in [0, 1); boundLine is the cell's row,
     * lineOffset its column, and left and top its final pixel position.
     */
    public final void drawCellWithEffect(Canvas canvas, int userIndex, int boundLine, int lineOffset,
            float left, float top, float t, int drawColor) {
        float a = phaseA[userIndex];
        // There is no case 5; that value falls through to the default fly-in branch.
        switch (sceneMode) {
            // Flicker-decode: a cell stays hidden until t reaches 0.35 x phaseA, shows random
            // glyphs until flashEnd, then eases from a base color to its palette color.
            case 0 -> {
                float b = phaseB[userIndex];
                float flashEnd = 0.45f + b * 0.5f;
                // With phaseA 0.8 the cell first appears at t = 0.28.
                if (t < a * 0.35f) return;
                // flashEnd lies between 0.45 and 0.95; with phaseB 0.2 it is 0.55, and at t = 0.6
                // the color blend is easeOutCubic(0.2), about 0.49.
                if (t < flashEnd) {
                    int flash = b > 0.5f ? -11116663 : -12498840;
                    drawRandomGlyph(canvas, left, top, ThemePalette.themeColor(flash));
                } else {
                    // The settle blend covers a quarter of t and is clamped inside blendColor
                    // after that.
                    int base = ThemePalette.themeColor(-4142347);
                    drawGlyph(canvas, glyphs[userIndex], left, top,
                            blendColor(easeOutCubic((t - flashEnd) * 4), base, drawColor));
                }
            }
            // Drop-in: each cell starts after a phaseA-based delay of up to 0.65 and falls into
            // place over 0.3 of t.
            case 1 -> {
                float delay = a * 0.65f;
                if (t < delay) return;
                float u = (t - delay);
                float appearance = Math.min(1, u / 0.3f);
                // Start offset of the fall, taken from Utils.affine on phaseB and the cell height,
                // less the cell's distance from the view's top edge.
                float dropPixels = Utils.scaleWithOffset(phaseB[userIndex], 6f, 2f, -cellHeight) - (top - getTop());
                float clamped = Math.max(0, Math.min(1, appearance));
                // Quadratic ease: the offset remaining is (1 - a^2) x dropPixels, so the cell
                // slows to its final row as appearance nears 1.
                float y = top + (1 - clamped * clamped) * dropPixels;
                // While falling the cell uses a fixed theme color; after landing it flashes white
                // and blends to its palette color within about 1/6 of t.
                int c = appearance < 1 ? ThemePalette.themeColor(-8531969)
                        : blendColor(Math.min(1, (u - 0.3f) * 6), 0xffffffff, drawColor);
                drawGlyph(canvas, glyphs[userIndex], left, y, c);
            }
            // Serpentine scan: rows start in turn, 0.35 of t spread over all rows, and even rows
            // fill left to right while odd rows fill right to left.
            case 2 -> {
                float cellTime = (t - boundLine / (float) Math.max(1, lineCount) * 0.35f) / 0.5f
                        - (boundLine % 2 == 0
                        ? lineOffset / (float) maxLineLength
                        : 1 - lineOffset / (float) maxLineLength);
                // With 4 rows, row 1 (odd) at a quarter of the widest line has cellTime (t -
                // 0.0875) / 0.5 - 0.75, so it appears at t = 0.4625.
                if (cellTime < 0) return;
                // A new cell flashes white for its first 0.06 of cell time, then blends from a
                // theme color to its palette color over a third.
                int color = cellTime < 0.06f ? 0xffffffff : blendColor(Math.min(1, cellTime * 3),
                        ThemePalette.themeColor(-8531969), drawColor);
                drawGlyph(canvas, glyphs[userIndex], left, top, color);
            }
            // Typing cursor: cells are ordered by their position in the full grid, including blank
            // cells, and show once a sweep running at 1.1 x t passes them.
            case 3 -> {
                int cellIndex = boundLine * maxLineLength + lineOffset;
                float ordered = cellIndex / (float) (maxLineLength * lineCount);
                // The sweep reaches 1.1 at t = 1, so every cell is revealed before the plain phase
                // takes over.
                float sweepX = t * 1.1f;
                if (sweepX < ordered) {
                    // A hidden cell draws the cursor block when it sits on the sweep's current row
                    // and within 1.5 grid cells ahead of it.
                    if (boundLine == Math.min(lineCount - 1, (int) (sweepX * lineCount))
                            && Math.abs(sweepX - ordered) < 1.5f / (lineCount * maxLineLength)) {
                        drawGlyph(canvas, '█', left, top, ThemePalette.themeColor(-4142347));
                    }
                    return;
                }
                // Revealed cells blend from a base color to their palette color over 0.2 of sweep
                // distance.
                int base = ThemePalette.themeColor(-4142347);
                drawGlyph(canvas, glyphs[userIndex], left, top,
                        blendColor(Math.min(1, (sweepX - ordered) * 5), base, drawColor));
            }
            // Slide-in: rows start 0.4 of t apart in total and each takes 0.55 to arrive.
            case 4 -> {
                float appear = Math.min(1, Math.max(0,
                        (t - boundLine / (float) Math.max(1, lineCount) * 0.4f) / 0.55f));
                if (appear <= 0) return;
                // Even rows come in from the left and odd rows from the right.
                float direction = boundLine % 2 == 0 ? -1 : 1;
                float ease = easeOutCubic(appear);
                // Start offset is a full view width, shrinking along the cubic ease-out so cells
                // arrive decelerating.
                float travel = (1 - ease) * (direction * getWidth());
                drawGlyph(canvas, glyphs[userIndex], left + travel, top,
                        blendColor(appear, ThemePalette.themeColor(-12498840), drawColor));
            }
            // Digital rain: each column gets its own start time from a sine hash of the column and
            // seed, and a drop falls down it row by row.
            case 6 -> {
                // The fractional part of this large sine product is in [0, 1) even for negative
                // values, so rainStart lies in [0, 0.45).
                double noise = Math.sin(lineOffset * 12.9898f + seed) * 43758.5453;
                float rainStart = (float) (noise - Math.floor(noise)) * 0.45f;
                // dropTime counts rows the drop head has passed beyond this cell; the factor
                // lineCount + 4 lets the head and a 4-row tail cross every row within 0.5 of t.
                float dropTime = (t - rainStart) / 0.5f * (lineCount + 4) - boundLine;
                if (dropTime < 0) return;
                // For the first row unit the cell shows a random glyph in the head color, for the
                // next three a random glyph fading between two theme colors.
                if (dropTime < 1) {
                    drawRandomGlyph(canvas, left, top, ThemePalette.themeColor(-4142347));
                } else if (dropTime < 4) {
                    int rain = blendColor((dropTime - 1) / 3, ThemePalette.themeColor(-6369686),
                            ThemePalette.themeColor(-12498840));
                    drawRandomGlyph(canvas, left, top, rain);
                } else {
                    // After the tail passes, the real glyph blends from the rain color to its
                    // palette color over three row units.
                    int base = ThemePalette.themeColor(-6369686);
                    drawGlyph(canvas, glyphs[userIndex], left, top,
                            blendColor(Math.min(1, (dropTime - 4) / 3), base, drawColor));
                }
            }
            // Diagonal bloom from the top-left corner: a cell opens once 1.25 x t exceeds the mean
            // of its normalized column and row.
            case 7 -> {
                float normalizedX = lineOffset / (float) maxLineLength;
                float normalizedY = boundLine / (float) Math.max(1, lineCount);
                // A cell near the bottom-right corner, with both values close to 1, opens at t
                // close to 0.8.
                float bloom = t * 1.25f - (normalizedY + normalizedX) / 2f;
                if (bloom < 0) return;
                int color;
                // The first 0.04 of bloom shows a flash color, then the glyph blends from a base
                // color over 0.2.
                if (bloom < 0.04f) color = ThemePalette.themeColor(-8531969);
                else color = blendColor(Math.min(1, bloom * 5), ThemePalette.themeColor(-4142347),
                            drawColor);
                drawGlyph(canvas, glyphs[userIndex], left, top, color);
            }
            // Bottom-up ignition: every cell is drawn dim from the start, and rows light from the
            // bottom up with phaseA jitter of up to 0.3.
            case 8 -> {
                // The bottom row has sweep near 0.3 x phaseA, the top row 0.45 more, so the wave
                // crosses the banner in under half the reveal.
                float sweep = a * 0.3f + (1 - boundLine / (float) Math.max(1, lineCount)) * 0.45f;
                float routineTime = t - sweep;
                if (routineTime < 0) {
                    drawGlyph(canvas, glyphs[userIndex], left, top, ThemePalette.themeColor(-14078398));
                } else if (routineTime < 0.08f) {
                    // For 0.08 of t the cell shows a random glyph moving between two theme colors,
                    // then for 0.08 more the real glyph blends into its palette color.
                    int stage = blendColor(routineTime / 0.08f, ThemePalette.themeColor(-559474),
                            ThemePalette.themeColor(-24988));
                    drawRandomGlyph(canvas, left, top, stage);
                } else if (routineTime < 0.16f) {
                    int blend = blendColor((routineTime - 0.08f) / 0.08f,
                            ThemePalette.themeColor(-2052248), drawColor);
                    drawGlyph(canvas, glyphs[userIndex], left, top, blend);
                } else {
                    drawGlyph(canvas, glyphs[userIndex], left, top, drawColor);
                }
            }
            // Fly-in, used for sceneMode 5 and any value without a case.
            default -> {
                // Cells fly in from the middle of the banner's horizontal span
                // and the vertical centre of the view.
                float innerWidth = maxLineLength * cellWidth;
                // The two terms add up to half the view width, so cells start from the horizontal
                // middle of the view.
                float centerX = innerWidth / 2f + (getWidth() - innerWidth) / 2f;
                float centerY = getHeight() / 2f;
                // Each cell starts after a phaseA delay of up to 0.25 and travels over 0.7 of t.
                float progress = Math.min(1, Math.max(0, (t - a * 0.25f) / 0.7f));
                float eased = easeOutCubic(progress);
                if (eased <= 0) return;
                // Linear path from the center to the cell's place, timed by the eased progress.
                float mx = centerX + (left - centerX) * eased;
                float my = centerY + (top - centerY) * eased;
                // In flight the cell shows random glyphs blending from a theme color to its
                // palette color; only on arrival is its real glyph drawn.
                if (eased < 1) {
                    int p = ThemePalette.themeColor(-4482313);
                    drawRandomGlyph(canvas, mx, my, blendColor(eased, p, drawColor));
                } else {
                    drawGlyph(canvas, glyphs[userIndex], mx, my, drawColor);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Aquarium scene: five parts cycling with depth, a HUD and a depth gauge.
    // ------------------------------------------------------------------

    public final void drawAquarium(Canvas canvas) {
        // Advances the aquarium simulation by one frame and draws it; the timeline runs in seconds
        // from startUptime, split into five parts of scene.partDuration each, and all positions
        // are in cells of a 112 by 36 grid.
        long uptimeMillis = SystemClock.uptimeMillis();
        long frozen = frozenTime;
        // A frozen frame replaces the running clock with frozenTime, so the scene can be held at
        // one moment.
        long elapsed = frozen < 0L ? uptimeMillis - startUptime : frozen;
        double depth = 1000.0;
        double time = elapsed / 1000.0;
        SeaRenderer scene = ansiScene;
        boolean sound = soundOn;
        String status = statusText;
        // flash is 1 during the 6 s after a mute toggle and forces the HUD on.
        float flash = uptimeMillis < flashUntil ? 1.0F : 0.0F;
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // A zero-size canvas skips both simulation and drawing, yet the frame loop below still
        // keeps going.
        if (width > 0 && height > 0) {
            scene.theme = ThemePalette.current();
            float widthF = width;
            // The grid is always 112 columns by 36 rows, so cell size follows the canvas and not
            // the banner layout.
            float cellW = scene.scale = widthF / 112.0F;
            float heightF = height;
            // Text size is the smaller of 1.65 cell widths and 0.88 cell heights, so glyphs fit
            // the cell in both directions.
            scene.textSize = Math.min(cellW * 1.65F, (scene.rowHeight = heightF / 36.0F) * 0.88F);
            double last = scene.lastTime;
            float dt;
            // A negative lastTime marks the first frame, which moves nothing.
            if (last < 0.0) {
                dt = 0.0F;
            } else {
                // The step is clamped to 0..0.1 s, so after a long gap such as a pause creatures
                // move at most 0.1 s worth instead of jumping.
                dt = SeaRenderer.clamp((float) (time - last), 0.0F, 0.1F);
            }
            scene.lastTime = time;
            float partDuration = scene.partDuration;
            double duration = partDuration;
            // With a 20 s part, time 47 gives cycles 2.35, part index 2 and progress 0.35; the
            // index wraps every five parts.
            double cycles = time / duration;
            int partIndex = (int) Math.floor(cycles);
            int part = partIndex % 5;
            double partProgress = (time - partIndex * partDuration) / duration;
            // Same value as partIndex, so depth and part always change together.
            int depthIndex = (int) Math.floor(cycles);
            int depthPart = depthIndex % 5;
            double depthProgress = (time - depthIndex * duration) / duration;
            // Depth in metres by part: part 0 bobs around 6 m by 1.5 m, part 1 eases from 6 to
            // 220, part 2 moves linearly from 220 to 400.
            if (depthPart == 0) {
                depth = Math.sin(0.4 * time) * 1.5 + 6.0;
            } else if (depthPart == 1) {
                depth = SeaRenderer.smoothstep(depthProgress) * 214.0 + 6.0;
            } else if (depthPart == 2) {
                depth = depthProgress * 180.0 + 220.0;
            } else if (depthPart == 3) {
                // Part 3 adds 560 m eased over four times the progress, plus a 40 m linear creep,
                // on top of a 400 m base.
                depth = depthProgress * 40.0 + (SeaRenderer.smoothstep(depthProgress / 0.25) * 560.0 + 400.0);
            }
            // Part 4 matches no branch and keeps the 1000 m default.
            scene.depth = depth;
            int[] tempos = SeaRenderer.ZONE_DURATIONS;

            // Move creatures, drop the ones that swam off or finished dying, emit bubbles.
            ArrayList<Creature> creatures = scene.creatures;
            ArrayList<Speck> particles = scene.specks;
            Random sceneRandom = scene.random;
            int alive = 0;
            // Walks backwards so remove(i) does not skip the next creature.
            for (int i = creatures.size() - 1; i >= 0; i--) {
                Creature creature = creatures.get(i);
                float dying = creature.timer;
                // A dying creature only counts down; it is removed once its timer is used up and
                // never counts toward alive.
                if (dying > 0.0F) {
                    if ((creature.timer = dying - dt) <= 0.0F) {
                        creatures.remove(i);
                    }
                } else {
                    int direction = creature.dir;
                    // Horizontal motion in cells per second; direction is the sign.
                    float x = direction * creature.speed * dt + creature.x;
                    creature.x = x;
                    // Creatures leave past column 109 going right or past -14 going left.
                    if (direction > 0 && x > 109.0F || direction < 0 && x < -14.0F) {
                        creatures.remove(i);
                    } else {
                        // In part 0 creatures sink 2 rows per second until they reach row 19.
                        if (part == 0) {
                            float y = creature.y;
                            if (y < 19.0F) {
                                creature.y = 2.0F * dt + y;
                            }
                        }
                        // When a creature's bubble timer runs out, a new timer is drawn through
                        // Utils.randomInRange and one bubble is added.
                        if ((creature.wobble -= dt) <= 0.0F) {
                            creature.wobble = Utils.randomInRange(sceneRandom, 7.0F, 3.0F);
                            Speck bubble = new Speck();
                            // A creature moving right releases its bubble near its front, 0.9 of
                            // its first art line's width from its x; one moving left releases it
                            // at its x.
                            bubble.x = creature.x + (creature.dir > 0 ? creature.sprites[0].length() * 0.9F : 0.0F);
                            bubble.y = creature.y;
                            bubble.phase = sceneRandom.nextFloat() * 6.0F;
                            // Bubbles from any kind other than 0 are marked bright.
                            bubble.foreground = creature.kind.colorRole > 0;
                            bubble.size = sceneRandom.nextFloat() + 1.6F;
                            particles.add(bubble);
                        }
                        // Only creatures still swimming count toward the part's target below.
                        alive++;
                    }
                }
            }
            // alive grows by two per spawn call, so with a target of 10 and 5 alive there are
            // three calls, at 5, 7 and 9.
            for (; alive < SeaRenderer.CREATURE_TARGETS[part]; alive += 2) {
                scene.spawnCreature(part, true);
            }
            // Bubbles rise toward smaller y and vanish at the ceiling, row 19.5 in part 0 and row
            // 5.6 otherwise, or after 9 s.
            float ceiling = part == 0 ? 19.5F : 5.6F;
            for (int i = particles.size() - 1; i >= 0; i--) {
                Speck particle = particles.get(i);
                float age = particle.age += dt;
                if ((particle.y -= particle.size * dt) < ceiling || age > 9.0F) {
                    particles.remove(i);
                }
            }
            // Drops the earliest-added particles until at most 120 remain.
            while (particles.size() > 120) {
                particles.remove(0);
            }
            ArrayList<float[]> explosions = scene.bites;
            // Each explosion is x, y and age; age grows by dt and the entry is removed after 1 s.
            for (int i = explosions.size() - 1; i >= 0; i--) {
                explosions.get(i)[2] += dt;
                if (explosions.get(i)[2] > 1.0F) {
                    explosions.remove(i);
                }
            }
            // True in part 2, and in part 3 unless SeaRenderer.isCalm says the current progress is
            // calm.
            boolean hunting = !(part != 2 && (part != 3 || SeaRenderer.inSonarRange(partProgress)));

            Band hunter = scene.leftBanner;
            float hunterX = hunter.x;
            // The hunter moves 9 cells per second even when not hunting, turns back past column
            // 113 or -40, and gets a new row on each turn.
            if ((hunter.x = hunter.dir * 9 * dt + hunterX) > 113.0F) {
                hunter.dir = -1;
                // In part 3 the hunter turns onto row 6; otherwise onto a row from
                // Utils.randomInRange.
                hunter.y = part == 3 ? 6.0F : Utils.randomInRange(sceneRandom, 12.0F, 10.0F);
            }
            if (hunter.x < -40.0F) {
                hunter.dir = 1;
                hunter.y = part == 3 ? 6.0F : Utils.randomInRange(sceneRandom, 12.0F, 10.0F);
            }
            if (hunting) {
                // Creatures touching the hunter's nose burst into sparks.
                float tipX;
                // The nose tip is 27 cells right of x when facing right and 1 cell right of x when
                // facing left.
                if (hunter.dir > 0) {
                    tipX = hunter.x + 27.0F;
                } else {
                    tipX = hunter.x + 1.0F;
                }
                // The tip row includes the hunter's push offset, so the collision follows the
                // drawn position.
                float tipY = hunter.y + hunter.bob + 2.0F;
                for (Creature creature : creatures) {
                    // Hits need the creature within 2.2 columns and 1.6 rows of the tip; kind 0
                    // creatures and those already dying are never hit.
                    if (!(creature.timer > 0.0F) && creature.kind.colorRole != 0
                            && (Math.abs(creature.x - tipX) < 2.2F && Math.abs(creature.y - tipY) < 1.6F)) {
                        // A tiny timer marks the creature dead; the removal branch above takes it
                        // out on a later frame once dt uses up the 0.01 s.
                        creature.timer = 0.01F;
                        explosions.add(new float[] { creature.x, creature.y - 0.5F, 0.0F });
                        for (int k = 0; k < 4; k++) {
                            Speck spark = new Speck();
                            // Four sparks per hit, placed through Utils.randomInRange from the
                            // creature's x, rising 2 to 3 rows per second.
                            spark.x = Utils.randomInRange(sceneRandom, 2.0F, creature.x);
                            spark.y = creature.y;
                            // A random start age staggers when the sparks reach the 9 s age limit.
                            spark.age = sceneRandom.nextFloat();
                            spark.foreground = true;
                            spark.size = sceneRandom.nextFloat() + 2.0F;
                            particles.add(spark);
                        }
                    }
                }
            }
            Band cruiser = scene.rightBanner;
            float cruiserX = cruiser.x;
            // The cruiser moves 2.6 cells per second between columns -20 and 107, taking a new row
            // on each turn.
            if ((cruiser.x = cruiser.dir * 2.6F * dt + cruiserX) < -20.0F) {
                cruiser.dir = 1;
                cruiser.y = Utils.randomInRange(sceneRandom, 6.0F, 8.0F);
            }
            if (cruiser.x > 107.0F) {
                cruiser.dir = -1;
                cruiser.y = Utils.randomInRange(sceneRandom, 6.0F, 8.0F);
            }
            Band patrol = scene.submarineBand;
            // The patrol moves 2.2 cells per second between -26 and 105 and keeps its row.
            float patrolX = patrol.dir * 2.2F * dt + patrol.x;
            patrol.x = patrolX;
            if (patrolX < -26.0F) {
                patrol.dir = 1;
            }
            if (patrolX > 105.0F) {
                patrol.dir = -1;
            }
            Band[] jellies = scene.diverSlots;
            // The two jellies follow fixed sine paths around column 12, row 11 and column 82, row
            // 19.
            for (int k = 0; k < 2; k++) {
                int baseX = k == 1 ? 82 : 12;
                jellies[k].x = (float) Math.sin(0.21 * time + k * 2) * 8.0F + baseX;
                float baseY = k == 1 ? 19 : 11;
                jellies[k].y = (float) Math.sin(0.6 * time + k) * 2.5F + baseY;
            }
            // The lens follows a triangle wave in each axis: columns 8 to 89 over a 23 s period
            // and rows 8 to 26 over 13.7 s, so its path never repeats exactly.
            double lensCycleX = time / 23.0;
            double lensPhaseX = lensCycleX - Math.floor(lensCycleX);
            double lensTwiceX = lensPhaseX * 2.0;
            Band lens = scene.lens;
            // At time 5.75 the phase is 0.25, the wave value 0.5, and x is 8 + 40.5 = 48.5.
            lens.x = (float) (lensPhaseX < 0.5 ? lensTwiceX : 2.0 - lensTwiceX) * 81.0F + 8.0F;
            double lensCycleY = time / 13.7;
            double lensPhaseY = lensCycleY - Math.floor(lensCycleY);
            double lensTwiceY = lensPhaseY * 2.0;
            lens.y = (float) (lensPhaseY < 0.5 ? lensTwiceY : 2.0 - lensTwiceY) * 18.0F + 8.0F;

            // Sprites on screen nudge each other vertically so they do not overlap.
            ArrayList<Band> sprites = new ArrayList<>();
            // Only sprites shown in the current part take part in the overlap pass.
            if (hunting) {
                sprites.add(hunter);
            }
            if (part == 2) {
                sprites.add(cruiser);
                sprites.add(lens);
                sprites.add(jellies[0]);
                sprites.add(jellies[1]);
            }
            if (part == 3) {
                sprites.add(scene.submarineBand);
                Band station = scene.station;
                // The station is marked fixed, so it pushes others but is never moved.
                station.fixed = true;
                sprites.add(station);
            }
            // Sprites are nudged one at a time, so later sprites already see the new offsets of
            // earlier ones.
            for (Band sprite : sprites) {
                // The lens is skipped as a mover but still pushes the sprites around it.
                if (!sprite.fixed && sprite != lens) {
                    float push = 0.0F;
                    for (Band other : sprites) {
                        if (sprite == other) {
                            continue;
                        }
                        // Horizontal overlap gets 2 extra cells, so sprites that nearly touch also
                        // push apart.
                        float overlapX = Math.min(sprite.x + sprite.width, other.x + other.width)
                                - Math.max(sprite.x, other.x) + 2.0F;
                        float spriteHeight = sprite.height;
                        float spriteCenter = spriteHeight / 2.0F + (sprite.y + sprite.bob);
                        float otherHeight = other.height;
                        float otherCenter = otherHeight / 2.0F + (other.y + other.bob);
                        // Vertical reach is half the summed heights plus 1 row; centers closer
                        // than that push apart.
                        float reach = (spriteHeight + otherHeight) / 2.0F + 1.0F;
                        if (overlapX > 0.0F) {
                            float gap = spriteCenter - otherCenter;
                            if (Math.abs(gap) < reach) {
                                // The sprite whose center is lower, with larger y, is pushed
                                // further down, the other up; pushes from all neighbours add up.
                                float sign = spriteCenter <= otherCenter ? -1 : 1;
                                push = (reach - Math.abs(gap)) * sign + push;
                            }
                        }
                    }
                    // The summed push is clamped to ±1 and moves the offset at up to 6 rows per
                    // second.
                    if (push != 0.0F) {
                        sprite.bob = SeaRenderer.clamp(push, -1.0F, 1.0F) * 6.0F * dt + sprite.bob;
                    } else {
                        // With no overlap the offset decays toward 0 by a factor of 1 - 0.4 dt per
                        // frame.
                        sprite.bob = Math.max(0.0F, 1.0F - dt * 0.4F) * sprite.bob;
                    }
                    float offset = sprite.bob;
                    float y = sprite.y;
                    // Keeps the drawn top at row 6 or below and the bottom at row 30 or above.
                    sprite.bob = SeaRenderer.clamp(offset, 6.0F - y, 30.0F - sprite.height - y);
                }
            }

            // Water color comes from the current depth, so the background darkens as depth
            // changes.
            canvas.drawColor(scene.colorForDepth(scene.depth));
            double swayX = Math.sin(time / 53.0) * 7.0;
            // Camera sway of up to about 12 px horizontally and 5 px vertically from slow sines,
            // rounded to whole pixels.
            float shiftX = Math.round(Math.sin(time / 211.0) * 5.0 + swayX);
            float shiftY = Math.round(Math.cos(time / 67.0) * 5.0);
            canvas.save();
            // Everything up to the matching restore before the black fade is shifted by the sway.
            canvas.translate(shiftX, shiftY);
            float cellH = scene.rowHeight;
            // Light rays near the top, spanning the full 112-column width.
            scene.drawWaves(canvas, cellH * 2.15F, cellH * 3.25F, 5, time, 0.55F, 0.8F, scene.scale * 112.0F);
            // Draws the creatures, sprites and particles of the current part.
            scene.drawScene(canvas, time, part, partProgress);
            Paint fill = scene.bgPaint;
            // In part 2 a lens redraws the scene magnified inside a circle.
            if (part == 2) {
                // Magnifying lens: the scene redrawn at 1.7x inside a circle.
                float lensFade = (float) SeaRenderer.smoothstep(partProgress * 10.0)
                        * (float) SeaRenderer.smoothstep((1.0 - partProgress) * 10.0);
                // The lens fades in over the first 10% of the part and out over the last 10%;
                // below 0.02 it is not drawn.
                if (!(lensFade <= 0.02F)) {
                    float rowH = scene.rowHeight;
                    // Radius is 5.2 rows, centered 6 columns and 5 rows from the lens sprite's
                    // position.
                    float radius = rowH * 5.2F;
                    float centerX = (lens.x + 6.0F) * scene.scale;
                    float centerY = (lens.y + 5.0F) * rowH;
                    Path path = scene.trianglePath;
                    path.reset();
                    path.addCircle(centerX, centerY, radius, Path.Direction.CW);
                    canvas.save();
                    // Clipping to the circle keeps the magnified redraw inside the lens.
                    canvas.clipPath(path);
                    fill.setColor(scene.colorForDepth(scene.depth));
                    canvas.drawCircle(centerX, centerY, radius, fill);
                    // Scales 1.7x about the lens center, then draws the same scene again at that
                    // zoom.
                    canvas.scale(1.7F, 1.7F, centerX, centerY);
                    scene.drawScene(canvas, time, part, partProgress);
                    canvas.restore();
                    // Shaded overlay from an off-center radial gradient; the shader is cleared
                    // right after so later fills are plain.
                    fill.setShader(new RadialGradient(centerX - radius * 0.35F, centerY - radius * 0.4F,
                            radius * 1.2F, new int[] { 788529151, 16777215, 1493172224 },
                            new float[] { 0.0F, 0.6F, 1.0F }, Shader.TileMode.CLAMP));
                    canvas.drawCircle(centerX, centerY, radius, fill);
                    fill.setShader(null);
                    // Rim stroke at least 3 px wide, faded with lensFade.
                    fill.setStyle(Paint.Style.STROKE);
                    fill.setStrokeWidth(Math.max(3.0F, scene.rowHeight * 0.18F));
                    fill.setColor(scene.theme.foreground);
                    fill.setAlpha(Math.round(lensFade * 255.0F));
                    canvas.drawCircle(centerX, centerY, radius, fill);
                    fill.setStyle(Paint.Style.FILL);
                    // setColor replaces the alpha set for the rim, so the eight rim squares draw
                    // at the color's own alpha.
                    fill.setColor(scene.theme.contrastText);
                    for (int k = 0; k < 8; k++) {
                        // Eight 6 px squares spaced 0.785 rad apart, starting at 0.39 rad, so none
                        // sits on an axis.
                        double angle = k * 0.785 + 0.39;
                        canvas.drawRect((float) Math.cos(angle) * radius + centerX - 3.0F,
                                (float) Math.sin(angle) * radius + centerY - 3.0F,
                                (float) Math.cos(angle) * radius + centerX + 3.0F,
                                (float) Math.sin(angle) * radius + centerY + 3.0F, fill);
                    }
                    // Restores full alpha on the shared fill paint for later drawing.
                    fill.setAlpha(255);
                }
            }
            // Part 4 draws a big bitmap-font scroller; all other parts draw a small one-line
            // scroller near the top.
            if (part == 4) {
                float rowH = scene.rowHeight;
                // Deeper, wider rays sped up 1.4x for this part.
                scene.drawWaves(canvas, rowH * 18.0F, rowH * 28.0F, 7, time * 1.4, 1.4F, 0.35F,
                        scene.scale * 112.0F);
                // Big scroller built from 8x16 glyph bitmaps, one square per lit pixel.
                float pixel = Math.max(3, Math.round(scene.rowHeight * 0.4F));
                float step = 8.0F * pixel + pixel;
                double scroll = time * 160.0F;
                double stepD = step;
                // Scrolls 160 px per second; with step 108 at time 1, scroll is 160, firstChar 1
                // and the row is shifted left by 52 px.
                float scrollOffset = -(float) (scroll % stepD);
                int firstChar = (int) (scroll / stepD);
                // Enough characters to cover 103 columns, plus one for the partial character at
                // the left edge.
                int count = (int) Math.ceil(scene.scale * 103.0F / step) + 1;
                for (int k = 0; k < count; k++) {
                    char ch = "      OMARCHY TV  //  THE AQUARIUM  //  AN ASCIIQUARIUM X SECOND REALITY HOMAGE BY ALEX SAMPLE  //  CODE, PIXELS AND TRACKER TUNE: ALL ORIGINAL  //  GREETZ TO FUTURE CREW (SECOND REALITY, ASSEMBLY 1993), SAM EXAMPLE (ASCIIQUARIUM), DHH AND THE OMARCHY CREW, @SAMPLEUSERNAME, @DEMOUSER2 AND EVERY SCENER WHO EVER STAYED UP ALL NIGHT  //  PRESS M TO MUTE  //  "
                            .charAt((firstChar + k) % 358);
                    // Spaces only advance the position; nothing is drawn for them.
                    if (ch != ' ') {
                        HashMap<Character, boolean[]> cache = scene.glyphCache;
                        // Glyph masks are cached per character in the renderer, so each character
                        // is rasterized only once.
                        boolean[] bits = cache.get(ch);
                        if (bits == null) {
                            // Each character is rendered white at size 14 on its baseline at y 13
                            // into an 8 x 16 bitmap, and pixels with alpha above 100 count as lit.
                            Bitmap bitmap = Bitmap.createBitmap(8, 16, Bitmap.Config.ARGB_8888);
                            Canvas glyphCanvas = new Canvas(bitmap);
                            Paint paint = new Paint();
                            paint.setTypeface(scene.textPaint.getTypeface());
                            paint.setTextSize(14.0F);
                            paint.setColor(-1);
                            glyphCanvas.drawText(String.valueOf(ch), 0.0F, 13.0F, paint);
                            bits = new boolean[128];
                            for (int b = 0; b < 128; b++) {
                                // bits is stored row-major: index b maps to column b % 8 and row b
                                // / 8.
                                bits[b] = Color.alpha(bitmap.getPixel(b % 8, b / 8)) > 100;
                            }
                            bitmap.recycle();
                            // The bitmap is freed once the mask is built; only the mask is cached.
                            cache.put(ch, bits);
                        }
                        // Character x in pixels; later characters sit further right by one step
                        // each.
                        float charX = k * step + scrollOffset;
                        float baseY = scene.rowHeight * 19.5F;
                        // A travelling sine wave moves each character up and down by 2.2 rows
                        // around row 19.5.
                        float charY = (float) Math.sin(time * 2.2 + charX / 140.0F) * scene.rowHeight * 2.2F + baseY;
                        // Stops at the first character past column 103, leaving the right edge to
                        // the depth gauge.
                        if (charX > scene.scale * 103.0F) {
                            break;
                        }
                        for (int row = 0; row < 16; row++) {
                            ThemePalette theme = scene.theme;
                            int topColor = theme.yellow;
                            float rowF = row;
                            // Each glyph row blends from yellow at the top to magenta at the
                            // bottom.
                            fill.setColor(SeaRenderer.blendColor(rowF / 15.0F, topColor, theme.magenta));
                            for (int col = 0; col < 8; col++) {
                                if (bits[row * 8 + col]) {
                                    float px = col * pixel + charX;
                                    float py = rowF * pixel + charY;
                                    // Squares are drawn 1 px smaller than a font pixel, leaving a
                                    // grid gap between lit pixels.
                                    canvas.drawRect(px, py, px + pixel - 1.0F, py + pixel - 1.0F, fill);
                                }
                            }
                        }
                    }
                }
            } else {
                // Small scroller moving 12 characters per second; frac gives the smooth shift
                // between whole characters.
                double scroll = time * 12.0;
                // Start index of the visible window, wrapped with a fixed modulus.
                int first = (int) scroll % 157;
                float frac = (float) (scroll - Math.floor(scroll));
                canvas.save();
                float rowH = scene.rowHeight;
                // Clipped to rows 3.5 to 5.4 and the first 103 columns.
                canvas.clipRect(0.0F, 3.5F * rowH, scene.scale * 103.0F, rowH * 5.4F);
                for (int k = 0; k < 72; k++) {
                    char ch = "   \u2605 OMARCHY TV \u00b7 AQUARIUM \u00b7 ASCIIQUARIUM x SECOND REALITY 1993//2026 \u00b7 CODE & PIXELS & MUSIC BY ALEX SAMPLE \u00b7 GREETZ TO FUTURE CREW & SAM EXAMPLE & DHH \u2605   "
                            .charAt((first + k) % 157);
                    if (ch != ' ') {
                        String glyph = String.valueOf(ch);
                        // Columns start at 16 and move left by frac, so the line glides instead of
                        // stepping.
                        float column = k + 16 - frac;
                        // Each character bobs 0.3 rows around row 4.05; every third is yellow,
                        // other odd positions cyan and the rest bright foreground, so k = 4 draws
                        // bright foreground.
                        scene.drawText(canvas, glyph, column, (float) Math.sin(k * 0.22 + 3.4 * time) * 0.3F + 4.05F,
                                k % 3 == 0 ? scene.theme.yellow : k % 2 == 1 ? scene.theme.cyan
                                        : scene.theme.brightForeground, 1.0F, 1.0F, 112.0F);
                    }
                }
                canvas.restore();
            }

            // HUD fades in for a few seconds every 45 s, or stays while flashing or showing a status.
            double hudCycle = (time + 3.0) % 45.0;
            // HUD cycle of 45 s shifted by 3 s: fully visible for hudCycle 0 to 10, fading out
            // until 12, hidden, then fading in from 43; at time 0 the HUD is already on and stays
            // until time 7.
            float hudAlpha;
            // At time 8 hudCycle is 11 and hudAlpha 0.5.
            if (hudCycle < 10.0) {
                hudAlpha = 1.0F;
            } else if (hudCycle < 12.0) {
                hudAlpha = 1.0F - (float) (hudCycle - 10.0) / 2.0F;
            } else if (hudCycle > 43.0) {
                hudAlpha = (float) (hudCycle - 43.0) / 2.0F;
            } else {
                hudAlpha = 0.0F;
            }
            // A recent mute toggle shows the HUD fully.
            if (flash > 0.0F) {
                hudAlpha = 1.0F;
            }
            // Header shows the part number 1 to 5, the part name, and the depth rounded to whole
            // metres.
            StringBuilder header = new StringBuilder("[ omarchy://abyss-node \u00b7 part ").append(part + 1)
                    .append("/5 ").append(SeaRenderer.ZONE_NAMES[part]).append(" \u00b7 depth ")
                    .append(Math.round(scene.depth)).append("m \u00b7 bio-sonar: ONLINE ");
            String statusPart;
            if (status != null) {
                statusPart = "\u00b7 " + status + " ";
            } else {
                statusPart = "";
            }
            String headerText = header.append(statusPart).append("]").toString();
            // A status override keeps the HUD at least 85% visible.
            if (status != null) {
                hudAlpha = Math.max(hudAlpha, 0.85F);
            }
            // Below 0.01 alpha all HUD text is skipped.
            if (hudAlpha > 0.01F) {
                canvas.save();
                // The header is clipped to the first 66 columns so long statuses do not run into
                // the meter.
                canvas.clipRect(0.0F, 0.0F, scene.scale * 66.0F, scene.rowHeight * 1.2F);
                scene.drawText(canvas, headerText, 1.5F, 0.15F, scene.theme.brightForeground, hudAlpha, 1.0F, 66.0F);
                canvas.restore();
                // Meter of four channels, each shown as one of eight block heights picked by
                // round(level x 7).
                StringBuilder meter = new StringBuilder("ST3 ");
                int channel = 0;
                while (channel < 4) {
                    // Muted channels show level 0, the lowest block.
                    float level = sound ? scene.scratch[channel] : 0.0F;
                    meter.append('C');
                    channel++;
                    meter.append(channel);
                    meter.append(':');
                    meter.append("\u2581\u2582\u2583\u2584\u2585\u2586\u2587\u2588"
                            .charAt((int) SeaRenderer.clamp(Math.round(level * 7.0F), 0.0F, 7.0F)));
                    meter.append(' ');
                }
                // Tempo comes from the per-part table, followed by the mute state.
                StringBuilder meterLine = meter.append("\u00b7 ").append(tempos[part]).append(" BPM \u00b7 \u266a ")
                        .append(sound ? "ON" : "MUTED").append(" (M)");
                canvas.save();
                float meterCellW = scene.scale;
                // The meter is clipped to columns 67 to 112, beside the header.
                canvas.clipRect(67.0F * meterCellW, 0.0F, meterCellW * 112.0F, scene.rowHeight * 1.2F);
                ThemePalette theme = scene.theme;
                scene.drawText(canvas, meterLine.toString(), 68.0F, 0.15F, sound ? theme.green : theme.contrastText,
                        hudAlpha, 1.0F, 112.0F);
                canvas.restore();
                // Ticker line under the header, with the theme name.
                String ticker = "   theme: " + scene.theme.name
                        + " \u00b7 omarchy-link palette sync \u00b7 glenz vector ready \u00b7 lens online \u00b7 asciiquarium x second reality   ";
                // Moves 6 characters per second and wraps at the ticker length.
                double tickerScroll = time * 6.0 % ticker.length();
                // The ticker is doubled so a 105-character window starting near the end still has
                // text to show.
                String doubled = ticker.concat(ticker);
                int start = (int) tickerScroll;
                canvas.save();
                float tickerCellW = scene.scale;
                float tickerCellH = scene.rowHeight;
                canvas.clipRect(tickerCellW * 1.5F, 1.15F * tickerCellH, tickerCellW * 102.5F, tickerCellH * 2.15F);
                // The window is shifted left by the fractional scroll, so it moves smoothly
                // between characters.
                scene.drawText(canvas, doubled.substring(start, Math.min(doubled.length(), start + 105)),
                        1.5F - (float) (tickerScroll % 1.0), 1.2F, scene.theme.contrastText, hudAlpha * 0.9F, 1.0F,
                        103.0F);
                canvas.restore();
            }

            // Depth gauge on the right edge.
            canvas.save();
            // Depth gauge: 10 m per row, with the current depth always at row 18 and the marks
            // moving past it.
            float gaugeW = scene.scale;
            float gaugeH = scene.rowHeight;
            // Gauge area is columns 103.5 to 112 and rows 5.4 to 33.4.
            canvas.clipRect(103.5F * gaugeW, 5.4F * gaugeH, gaugeW * 112.0F, gaugeH * 33.4F);
            // First mark is the 50 m step at or below depth - 140; for depth 237 it is 50, and
            // marks run up to below 397.
            int mark = (int) Math.floor((scene.depth - 140.0) / 50.0) * 50;
            while (true) {
                double markD = mark;
                double current = scene.depth;
                // Stops once marks pass 160 m below the current depth.
                if (!(markD < 160.0 + current)) {
                    break;
                }
                // For depth 237, mark 250 falls on row 19.3 and mark 200 on row 14.3.
                float row = (float) ((markD - current) / 10.0 + 18.0);
                if (mark >= 0) {
                    float labelRow = row - 0.5F;
                    // Marks below 0 are skipped, and labels within 1.1 rows of the pointer at row
                    // 17.5 are hidden so they do not overlap it.
                    if (!(Math.abs(labelRow - 17.5F) < 1.1F)) {
                        scene.drawText(canvas, "\u2500 " + mark + "m", 104.0F, labelRow,
                                mark % 100 != 0 ? scene.theme.contrastText : scene.theme.foreground, 0.7F, 1.0F,
                                116.0F);
                    }
                }
                mark += 50;
            }
            // Pointer label with the depth rounded to whole metres.
            scene.drawText(canvas, "\u25c4" + Math.round(scene.depth), 104.0F, 17.5F, scene.theme.yellow, 0.9F, 1.0F,
                    116.0F);
            canvas.restore();
            // Second restore undoes the sway translate saved before the rays.
            canvas.restore();

            // Fade through black around part changes.
            double edge = Math.min(partProgress * duration, (1.0 - partProgress) * duration);
            // Within 0.8 s of a part start or end the screen is covered by black; 0.2 s into a
            // part alpha is round(0.75 x 255) = 191.
            if (edge < 0.8) {
                fill.setColor(-16777216);
                // Drawn after the sway restore, so the cover fills the whole canvas.
                fill.setAlpha(Math.round((float) (1.0 - edge / 0.8) * 255.0F));
                canvas.drawRect(0.0F, 0.0F, widthF, heightF, fill);
                fill.setAlpha(255);
            }
        }
        // Next frame in about 33 ms while attached and not frozen.
        if (attached && frozenTime < 0L) {
            postInvalidateDelayed(33L);
        }
    }

    /**
     * Draws lines of sprite art; lines containing an eye, a star or the
     * OMARCHY name use the accent color.
     */
    public final void drawSprite(Canvas canvas, String[] lines, float x, float y, float rowH, int color,
            int accentColor) {
        // Draws art line by line on statusPaint, which is left-aligned and sized by the caller.
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Lines are 0.88 rows apart, matching the text size cap, so sprite lines pack tightly.
            float lineY = i * rowH * 0.88f + y;
            Paint p = statusPaint;
            // A line with the dot, a star or the name string is drawn whole in the accent color.
            if (line.indexOf('\u25cf') < 0 && line.indexOf('*') < 0 && !line.contains("OMARCHY")) {
                p.setColor(color);
            } else {
                p.setColor(accentColor);
            }
            canvas.drawText(line, x, lineY, p);
        }
    }

    /** The classic tracker-themed aquarium on a fixed 112 x 36 text grid. */
    private void drawStClassicAquarium(Canvas canvas) {
        // Draws the classic scene from the uptime clock counted from startUptime, so frozenTime
        // does not change what it shows, and posts the next frame itself.
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        ThemePalette t = ThemePalette.current();
        // The theme background is forced to opaque.
        canvas.drawColor(0xff000000 | t.darkerBackground);
        // 112 columns by 36 rows, so one art column is a fixed slice of the viewport.
        float width = w;
        // Column width and row height split the view into 112 by 36 cells, the same grid the art
        // positions below use.
        float colW = width / 112f, rowH = h / 36f;
        // One text size serves every line of this scene.
        statusPaint.setTextSize(Math.min(colW * 1.65f, rowH * 0.88f));
        long nowMs = SystemClock.uptimeMillis();
        // Seconds since startUptime drive every motion; no state is kept between frames.
        float animT = (nowMs - startUptime) / 1000f;
        canvas.save();
        double sway = Math.sin(animT / 53f) * 7.0;
        // Same slow sway as the other aquarium, rounded to whole pixels.
        canvas.translate(Math.round(Math.sin(animT / 211f) * 5.0 + sway), Math.round(Math.cos(animT / 67f) * 5.0));
        // Same 45 s HUD cycle as drawAquarium: full for 0 to 10, fading out until 12, fading in
        // after 43.
        float alphaPulse = (3f + animT) % 45f;
        float glow;
        if (alphaPulse < 10f) glow = 1f;
        else if (alphaPulse < 12f) glow = 1f - (alphaPulse - 10f) / 2f;
        else if (alphaPulse > 43f) glow = (alphaPulse - 43f) / 2f;
        else glow = 0f;
        // A status override or a recent mute toggle shows the HUD fully.
        float textAlpha = (statusText != null || nowMs < flashUntil) ? 1f : glow;
        String link;
        // The override replaces the depth part of the header text.
        if (statusText != null) {
            link = "[ omarchy://abyss-node \u00b7 " + statusText + " \u00b7 theme:" + t.name + " ]";
        } else {
            link = "[ omarchy://abyss-node \u00b7 depth 420m \u00b7 bio-sonar: ONLINE \u00b7 link: 10Gbps \u00b7 theme:"
                    + t.name + " ]";
        }
        statusPaint.setColor(t.brightForeground);
        statusPaint.setAlpha(Math.round(textAlpha * 255f));
        canvas.drawText(link, colW * 1.5f, rowH * 1.0f, statusPaint);
        // Level-monitor row: 4 channels, BPM.
        String[] blocks = { "\u2581\u2582\u2583\u2584\u2585\u2586\u2587", "\u2581\u2582\u2583\u2584\u2585\u2586\u2587",
            "\u2581\u2582\u2583\u2584\u2585\u2586\u2587", "\u2581\u2582\u2583\u2584\u2585\u2586\u2587" };
        // Each channel shows a bar of 1 to 7 block characters.
        StringBuilder vu = new StringBuilder("[ ST3\u00b7PM/FC ");
        for (int i = 0; i < 4; i++) {
            int height;
            // Muted channels show a single block.
            if (!soundOn) {
                height = 1;
            } else if (synthRunning) {
                // While the synth runs, height mixes a sine wobble and the channel's level; for
                // level 0.45 it ranges from 3 to 5 blocks.
                height = Math.min(6, Math.round(((float) Math.abs(Math.sin((1.3f * i + 4.2f) * animT + i)) * 0.45f
                        + levels[i] * 0.65f) * 6f)) + 1;
            } else {
                // Without a running synth the bars bounce on the sine alone, 2 to 7 blocks.
                height = (int) (Math.abs(Math.sin((1.3f * i + 4.2f) * animT + i)) * 5.9f) + 2;
            }
            // Appends the first height characters of the block string; height is already capped at
            // 7.
            vu.append("C").append(i + 1).append(":").append(blocks[i], 0, Math.min(7, height)).append(' ');
        }
        vu.append(soundOn ? "\u00b7 125 BPM \u00b7 \u266a ST3 AUDIO: ON (M) ]" : "\u00b7 125 BPM \u00b7 \u266a ST3 AUDIO: MUTED (M) ]");
        // Green when sound is on, muted text color otherwise.
        statusPaint.setColor(soundOn ? t.green : t.contrastText);
        statusPaint.setAlpha(Math.round(textAlpha * 255f));
        float secondRow = rowH * 2.0f;
        canvas.drawText(vu.toString(), colW * 1.5f, secondRow, statusPaint);
        // Colored stripes under the header.
        int[] cc = { t.accent, t.brightMagenta, t.cyan, t.magenta, t.green, t.yellow };
        // Five wavy lines under the header whose colors rotate through six theme colors four steps
        // per second.
        for (int i = 0; i < 5; i++) {
            float py = Utils.scaleWithOffset((float) Math.sin(i * 0.7f + 3.2f * animT), 0.12f, 0.16f * i + 2.45f, rowH);
            linePaint.setColor(ThemePalette.withAlpha(0.55f,
                    cc[((int) (animT * 4f) + i) % cc.length]));
            linePaint.setStrokeWidth(Math.max(2f, 0.11f * rowH));
            canvas.drawLine(0, py, width, py, linePaint);
        }
        // Plasma-water filler rows.
        char[] water = { '\u2591', '\u2592', '\u2593', '\u2588', '\u2593', '\u2592' };
        // Two rows of 112 shade characters that ripple with time.
        for (int k = 0; k < 2; k++) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < 112; i++) {
                double time = animT;
                double ripple = Math.cos(k * 0.9 - 1.8 * time) + Math.sin(2.4 * time + i * 0.14);
                // The sine sum lies in [-3, 3]; shifted by 3 and scaled by 2.2 it gives 0 to about
                // 13, wrapped onto the six-entry shade cycle.
                int idx = Math.abs((int) Math.round((Math.sin(time * 3.1 + (k * 6 + i) * 0.09) + ripple + 3.0) * 2.2))
                        % water.length;
                row.append(water[idx]);
            }
            statusPaint.setColor(k == 0 ? t.cyan : t.brightMagenta);
            // First row cyan, second bright magenta, placed through Utils.affine from the row
            // index.
            canvas.drawText(row.toString(), 0, Utils.scaleWithOffset(k, 0.82f, 3.55f, rowH), statusPaint);
        }
        // Greeting scroller.
        String greeting = "   \u2605 OMARCHY TV \u00b7 SECOND REALITY ABYSS 1993//2026 \u00b7 CODE & PIXELS BY ALEX SAMPLE \u00b7 GREETZ TO FUTURE CREW & DHH \u00b7 60FPS REALTIME ANSI ENGINE \u2605   ";
        // Greeting scrolls 14 characters per second, 66 characters shown from column 22.
        float scrollX = animT * 14f;
        // Start index wraps at the greeting length, and fracX gives the smooth sub-character
        // shift.
        int gi = (int) scrollX % greeting.length();
        float fracX = scrollX - (int) scrollX;
        for (int i = 0; i < 66; i++) {
            char ch = greeting.charAt((gi + i) % greeting.length());
            if (ch == ' ') continue;
            // Characters move left by fracX between whole steps.
            float gx = (22f + i - fracX) * colW;
            // Each character bobs on its own sine phase, placed through Utils.affine in row units.
            float gy = Utils.scaleWithOffset((float) Math.sin(i * 0.22f + 3.8f * animT), 0.4f, 6.05f, rowH);
            statusPaint.setColor(i % 3 == 0 ? t.yellow : i % 2 == 0 ? t.cyan : t.brightForeground);
            canvas.drawText(String.valueOf(ch), gx, gy, statusPaint);
        }
        // Depth gauge marks on both sides.
        statusPaint.setColor(t.contrastText);
        // Side labels 100 to 400 m on both edges, rows placed through Utils.affine.
        for (int d = 1; d <= 4; d++) {
            float gy = Utils.scaleWithOffset(d, 5.2f, 5.5f, rowH);
            canvas.drawText(d * 100 + "m \u2500\u2500", colW * 0.6f, gy, statusPaint);
            canvas.drawText("\u2500\u2500 " + d * 100 + "m", colW * (112f - 7.8f), gy, statusPaint);
        }
        // Sonar sweep line.
        float sweepX = colW * ((animT * 18f % 132f) - 10f);
        // Sonar sweep: column (18 t mod 132) - 10, so it crosses from -10 to 122 about every 7.3
        // s, drawn as a wide faint band under a thin line.
        linePaint.setColor(ThemePalette.withAlpha(0.08f, t.cyan));
        linePaint.setStrokeWidth(colW * 2.2f);
        canvas.drawLine(sweepX, rowH * 7f, sweepX, rowH * 31.5f, linePaint);
        linePaint.setColor(ThemePalette.withAlpha(0.22f, t.green));
        linePaint.setStrokeWidth(2f);
        canvas.drawLine(sweepX, rowH * 7f, sweepX, rowH * 31.5f, linePaint);
        // Creatures.
        canvas.save();
        // Creatures are clipped to rows below 6.6 and left of column 103, keeping them off the
        // header and the right gauge.
        canvas.clipRect(-20f, rowH * 6.6f, colW * 103f, h);
        String[] leftFish = { "<\u00b0)))><", "<\u00b0)))>{", "<\u00b0)))>(" };
        String[] rightFish = { "><(((\u00b0>", "}<(((\u00b0>", ")<(((\u00b0>" };
        // Fish art cycles three frames, nine times per second.
        int frame = (int) (9f * animT) % 3;
        for (int i = 0; i < 9; i++) {
            int parity = i % 2;
            // Even-indexed fish move right, odd ones left.
            boolean dir = parity == 0;
            int lane = i % 3;
            // Speed by lane: 3.4, 4.55 or 5.7 columns per second.
            float speed = lane * 1.15f + 3.4f;
            // Positions wrap over 128 columns, so each fish leaves one edge and comes back at the
            // other.
            float fx = dir
                    ? colW * ((i * 17f + speed * animT) % 128f - 8f)
                    : colW * (112f - (i * 19f + speed * animT) % 128f + 4f);
            // Each fish rides a sine around a row between 7.9 and 22.9 set by its index.
            float fy = Utils.scaleWithOffset((float) Math.sin(i * 1.3f + 2.6f * animT), 0.65f, 2.3f * i % 15f + 7.9f, rowH);
            statusPaint.setColor(lane == 0 ? t.cyan : parity == 0 ? t.contrastText : t.accent);
            String s = dir ? leftFish[(frame + i) % 3] : rightFish[(frame + i) % 3];
            // Each entry is drawn as a pair of fish two spaces apart.
            canvas.drawText(s + "  " + s, fx, fy, statusPaint);
        }
        // The big sprite moves left 4.6 columns per second from column 112 and wraps after 176
        // columns.
        float leviX = colW * (112f - animT * 4.6f % 176f);
        double leviPhase = animT * 1.1f;
        float leviY = Utils.scaleWithOffset((float) Math.sin(leviPhase), 0.85f, 7.6f, rowH);
        drawSprite(canvas, leviathanArt, leviX, leviY, rowH,
                t.brightMagenta, t.cyan);
        // Its label shows while the sweep is within 18 columns of its column 20.
        if (Math.abs(20f * colW + leviX - sweepX) < 18f * colW) {
            statusPaint.setColor(t.green);
            canvas.drawText("[id:leviathan \u00b7 3.2kt \u00b7 sonar-lock]",
                    leviX + 8f * colW, leviY - 0.35f * rowH, statusPaint);
        }
        // Rotating wireframe octahedron, perspective-projected.
        float hullX = colW * 55.5f, hullY = rowH * 19.2f, hR = rowH * 3.6f;
        // Octahedron spins about the vertical axis and tilts about the horizontal axis at
        // different rates, so its pose keeps changing.
        double spin = animT * 1.65f, tilt = animT * 1.15f;
        float cosTilt = (float) Math.cos(tilt), sinTilt = (float) Math.sin(tilt);
        float cosSpin = (float) Math.cos(spin), sinSpin = (float) Math.sin(spin);
        float[] px = new float[6], py = new float[6];
        for (int v = 0; v < 6; v++) {
            float[] p = octahedronVertices[v];
            float x = p[0], y = p[1], z = p[2];
            // z1 is depth after the spin; the projected x uses the matching spun x.
            float z1 = z * cosSpin + x * sinSpin;
            // Perspective factor 3.2 / (3.2 + 0.45 x depth): nearer vertices draw larger; at depth
            // 0 it is 1.
            float cam = 3.2f / ((z1 * cosTilt + y * sinTilt) * 0.45f + 3.2f);
            px[v] = (x * cosSpin - z * sinSpin) * hR * cam + hullX;
            py[v] = (y * cosTilt - z1 * sinTilt) * hR * cam + hullY;
        }
        linePaint.setStrokeWidth(2.2f);
        // Twelve edges alternate cyan and magenta.
        for (int e = 0; e < 12; e++) {
            int a = octahedronEdges[e][0], b = octahedronEdges[e][1];
            linePaint.setColor((e % 2 == 0) ? t.cyan : t.magenta);
            canvas.drawLine(px[a], py[a], px[b], py[b], linePaint);
        }
        statusPaint.setColor(t.brightForeground);
        for (int v = 0; v < 6; v++) {
            // Small diamonds mark each projected vertex, shifted 4 px to sit roughly centered.
            canvas.drawText("\u25c6", px[v] - 4f, py[v] + 4f, statusPaint);
        }
        // Jellyfish, 2 frames.
        float pulseClock = animT * 2.8f;
        // Jellyfish switch between two frames 2.8 times per second.
        int jf = (int) pulseClock % 2;
        for (int j = 0; j < 3; j++) {
            // Three jellyfish around columns 16, 50 and 84, moving on sines through Utils.affine.
            float jx = Utils.scaleWithOffset((float) Math.sin(2.1f * j + 0.9f * animT), 4.5f, 34f * j + 16f, colW);
            float jy = Utils.scaleWithOffset((float) Math.cos(animT * 1.8f + j), 1.65f, 2.9f * j + 11.5f, rowH);
            drawSprite(canvas, jellyfishArt[jf], jx, jy, rowH, j % 2 == 0 ? t.magenta : t.cyan, t.accent);
            // A jellyfish label shows while the sweep is within 12 columns of its column 5.
            if (Math.abs(jx + 5f * colW - sweepX) < 12f * colW) {
                statusPaint.setColor(t.yellow);
                canvas.drawText("[id:cyber-jelly \u00b7 bio-lum]", jx, jy - 0.3f * rowH, statusPaint);
            }
        }
        // Ship, fish and ROV.
        float shipY = Utils.scaleWithOffset((float) Math.sin(animT * 1.6f), 0.95f, 14.2f, rowH);
        // Ship moves right 8.8 columns per second from column -34 and wraps every 156 columns.
        drawSprite(canvas, shipArt, (8.8f * animT % 156f - 34f) * colW,
                shipY, rowH, t.accent, t.brightForeground);
        float fishY = Utils.scaleWithOffset((float) Math.cos(animT * 1.4f), 0.75f, 20.8f, rowH);
        drawSprite(canvas, fishArt, (112f - (animT * 5.8f + 40f) % 148f) * colW, fishY, rowH,
                t.magenta, t.yellow);
        // The ROV moves right from column -28, wrapping over 160 columns, with its caption 25
        // columns ahead of it.
        float rovX = colW * ((animT * 6.5f + 52f) % 160f - 28f);
        float rovY = Utils.scaleWithOffset((float) Math.sin(animT * 1.2f), 0.45f, 22.2f, rowH);
        drawSprite(canvas, rovArt, rovX, rovY, rowH, t.yellow, t.cyan);
        statusPaint.setColor(blendColor(0.35f, t.yellow, t.darkerBackground));
        canvas.drawText("\u2591\u2591\u2592\u2592\u2593\u2593\u2588\u2588 [id:omarchy-rov-01 \u00b7 scanning]",
                rovX + 25f * colW, rovY + secondRow, statusPaint);
        // Rising bubbles.
        statusPaint.setColor(t.cyan);
        char[] bch = { '\u00b7', '\u00b0', 'o', 'O' };
        for (int b = 0; b < 20; b++) {
            // Rise rate varies with b % 4 through Utils.affine.
            float rise = Utils.scaleWithOffset(b % 4, 0.55f, 2.8f, animT);
            // Each bubble climbs from row 31 and wraps after 27 rows.
            float by = 31f - (3.7f * b + rise) % 27f;
            float bx = (float) Math.sin(animT * 3.2f + b) * 0.95f + (b * 13 % 102 + 7f);
            // The glyph grows as the bubble rises, one step per 7 rows; at row 17 it is 'o'.
            int bi = Math.min(3, Math.max(0, (int) ((31f - by) / 7f)));
            canvas.drawText(String.valueOf(bch[bi]), bx * colW, by * rowH, statusPaint);
        }
        canvas.restore();
        // Perspective floor grid.
        float wT = rowH * 27.6f, wB = rowH * 35.6f;
        linePaint.setStrokeWidth(1.4f);
        linePaint.setColor(ThemePalette.withAlpha(0.32f, t.accent));
        // Six floor lines crowded toward the top by the 1.45 power, which gives depth.
        for (int l = 0; l <= 5; l++) {
            float y = (wB - wT) * (float) Math.pow(l / 5f, 1.45) + wT;
            canvas.drawLine(0, y, width, y, linePaint);
        }
        float warp = (animT * 1.8f) % 1f;
        // Lines spread from the screen center, 4.5 columns apart at the top edge and 14.5 at the
        // bottom, so they converge.
        for (int c = -10; c <= 22; c++) {
            float center = 0.5f * 112f;
            float lineX = c - 6f + warp;
            canvas.drawLine(Utils.scaleWithOffset(lineX, 4.5f, center, colW), wT,
                    Utils.scaleWithOffset(lineX, 14.5f, center, colW), wB, linePaint);
        }
        // OMARCHY title box wobbling above the trunk.
        drawSprite(canvas, titleArt, Utils.scaleWithOffset((float) Math.sin(animT / 97f), 22f, 41f, colW), rowH * 26.8f, rowH,
                t.accent, t.green);
        // Fiber trunk with two travelling pulses.
        StringBuilder trunk = new StringBuilder("[\u2550\u2550\u2550\u256c\u2550\u2550\u2550 omarchy-link://fiber-trunk \u2550\u2550\u2550");
        // Two pulse marks 14 segments apart travel along 28 segments at 16 per second.
        int hx = (int) (animT * 16f) % 28;
        for (int i = 0; i < 28; i++) {
            boolean pulse = i == hx || i == (hx + 14) % 28;
            trunk.append(pulse ? '\u26a1' : '\u2550');
        }
        trunk.append("\u256c\u2550\u2550\u2550 10Gbps \u2550\u2550\u2550]");
        statusPaint.setColor(t.cyan);
        canvas.drawText(trunk.toString(), Utils.scaleWithOffset((float) Math.sin(animT / 71f), 12f, 14f, colW),
                rowH * 33.4f, statusPaint);
        // Bubble curtains.
        int[] fb = { 4, 8, 19, 23, 35, 76, 80, 92, 96, 104 };
        // Ten fixed columns of rising bubble pairs, 6 to 9 glyphs tall.
        for (int f = 0; f < fb.length; f++) {
            int col = fb[f];
            // Height cycles 6, 7, 8, 9 by column index.
            int fn = 6 + f % 4;
            statusPaint.setColor(f % 2 == 0 ? t.green : t.cyan);
            for (int k = 0; k < fn; k++) {
                float rowPos = 32.4f - k * 0.85f;
                float wob = (float) Math.sin(k * 0.55f + pulseClock + f) * 0.65f * colW;
                // Each glyph alternates its pair shape about 2.5 times per second and wobbles
                // sideways.
                canvas.drawText(((int) (animT * 2.5f) + k + f) % 2 == 0 ? "( " : " )",
                        col * colW + wob, rowPos * rowH, statusPaint);
            }
        }
        // Reef props.
        statusPaint.setColor(t.magenta);
        // Reef props sit on row 32.3 at fixed columns.
        canvas.drawText("\u03a8\u03a8\ud83e\udeb8\u03a8\u03a8", 11f * colW, rowH * 32.3f, statusPaint);
        statusPaint.setColor(t.yellow);
        canvas.drawText("\u273f\u2756\u273f\u2756", 28f * colW, rowH * 32.3f, statusPaint);
        statusPaint.setColor(t.brightMagenta);
        canvas.drawText("\u03a8\u2756\u03a8\ud83e\udeb8\u03a8", 83f * colW, rowH * 32.3f, statusPaint);
        // Crab, 2 frames.
        float crabX = (float) Math.sin(leviPhase) * 14f + 62f;
        // The crab shares the leviathan's phase and moves between columns 48 and 76 with two
        // frames at 6 per second.
        int cf = (int) (animT * 6f) % 2;
        String[] crab = { "(\\/)(\u00b0,,\u00b0)(\\/)", "( /)(\u00b0,,\u00b0)(\\ )" };
        statusPaint.setColor(t.red);
        canvas.drawText(crab[cf], crabX * colW, rowH * 34.4f, statusPaint);
        // Undoes the sway translate from the start of this method.
        canvas.restore();
        // Keeps redrawing each display frame while attached and not frozen.
        if (attached && frozenTime < 0) postInvalidateOnAnimation();
    }

    /** Boxed OMARCHY title art. */
    public static final String[] titleArt = {
        "  \u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510  ",
        "  \u2502 \u2588\u2580\u2588 \u2588\u2580\u2584\u2580\u2588 \u2584\u2580\u2588 \u2588\u2580\u2588 \u2588\u2580\u2580 \u2588 \u2588 \u2588 \u2588 \u2502  ",
        "  \u2502 \u2588\u2584\u2588 \u2588 \u2580 \u2588 \u2588\u2580\u2588 \u2588\u2580\u2584 \u2588\u2584\u2584 \u2588\u2580\u2588  \u2588  \u2502  ",
        "  \u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2534\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2534\u2500\u2500\u2500\u2500\u2500\u2500\u2518  ",
    };

    /** Octahedron vertices and edges for the rotating wireframe. */
    public static final float[][] octahedronVertices = {
        {0, 1.25f, 0}, {0, -1.25f, 0}, {1.15f, 0, 0},
        {-1.15f, 0, 0}, {0, 0, 1.15f}, {0, 0, -1.15f},
    };
    /**
     * Twelve edges: four from each pole vertex to the four equator vertices, and four around the
     * equator.
     */
    public static final int[][] octahedronEdges = {
        {0, 2}, {0, 3}, {0, 4}, {0, 5}, {1, 2}, {1, 3}, {1, 4}, {1, 5},
        {2, 4}, {4, 3}, {3, 5}, {5, 2},
    };

    // Sprite art.

    public static final String[] shipArt = {
        "              /|                ",
        "     _______ / |       |\\       ",
        "   /  \u25cf   OMARCHY      | \\  /|  ",
        "  <   \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550  |  \\/ |  ",
        "   \\________   ________|  /\\ |  ",
        "            \\ |        | /  \\|  ",
        "             \\|        |/       ",
    };
    /**
     * Lines with the dot character take the accent color in drawSprite.
     */
    public static final String[] leviathanArt = {
        "       .---.   .\u00b7\u00b0\u00baO                                 ",
        "   ___/     \\___                                     ",
        "  /   '-----'   \\____________________________________",
        " /  \u25cf   \u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584       /  \\",
        "|      \u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588=====(    |",
        " \\      \u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580\u2580       \\__/",
        "  \\___,-----,___/\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af",
    };
    /**
     * A line with the name string and the dot is drawn in the accent color.
     */
    public static final String[] rovArt = {
        "         _[||]_          ",
        "    .---'======'---.     ",
        "   | [OMARCHY-ROV] \u25cf|===\u25b6",
        "    '---.______.---'     ",
        "       /  /  \\  \\        ",
    };
    /**
     * Lines with the star or the dot use the accent color.
     */
    public static final String[] fishArt = {
        "     .---.               ",
        "    /     \\  ___         ",
        "   *       `/   \\___/|   ",
        "          /  \u25cf  /    |   ",
        "         <  \u25b2\u25b2\u25b2      |   ",
        "          \\_____\\___\\|   ",
    };
    /**
     * Two animation frames selected by jf; the lines with eyes take the accent color.
     */
    public static final String[][] jellyfishArt = {
        {
            "   .\u2500\u2580\u2580\u2580\u2500.   ",
            "  (  \u25cf \u25cf  )  ",
            "   `\u2500\u252c\u2500\u252c\u2500'   ",
            "    / \u2502 \\    ",
            "   ~  ~  ~   ",
        },
        {
            "  .\u2500\u2500\u2580\u2580\u2580\u2500\u2500.  ",
            " (   \u25cf \u25cf   ) ",
            "  `\u2500\u2500\u252c\u2500\u252c\u2500\u2500'  ",
            "    \u2502 \u2502 \u2502    ",
            "    ~ ~ ~    ",
        },
    };
}
