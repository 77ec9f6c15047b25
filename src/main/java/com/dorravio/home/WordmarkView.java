/*
 * Draws a banner of block characters as a grid of filled rectangles, one cell wide and two cells
 * tall per character, with a shadow offset by half a cell. The constructor loads the banner lines
 * for a skin and sizes cells to fit a target width. It also picks a split column that decides
 * which columns get the gradient paint, and rolls a random reveal threshold for each cell.
 * onSizeChanged builds the gradient once the size is known. onDraw runs a 650 ms reveal while
 * animStart is set, showing random glyphs in cells not yet revealed, and then loops a moving
 * highlight when continuous shimmer is on.
 */
package com.dorravio.home;

import app.config.Utils;

import app.ui.HomeUtils;
import app.ui.ThemePalette;
import app.ui.TvHelpers;
import app.ui.TvSettings;
import app.ui.WordSplitter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class WordmarkView extends View {
    /**
     * Characters drawn at random in cells that are not yet revealed.
     */
    private static final String GLYPHS = "!<>-_\\/[]{}=+*^?#$%&01";
    public final Paint plainPaint;
    public final Paint gradientPaint;
    public final Paint shadowPaint;
    public final Paint glyphPaint;
    public final Random random;
    public final String[] lines;
    /**
     * Length of the longest line, at least 1, so the cell size never divides by zero.
     */
    public final int columns;
    /**
     * A value of -1 means no split, so every revealed cell uses plainPaint.
     */
    public final int splitColumn;
    /**
     * When true, the gradient covers the columns left of splitColumn instead of that column and
     * those to its right.
     */
    public final boolean reverseSplit;
    public final float cell;
    public final float[][] delays;
    /**
     * Uptime in ms when the reveal began; -1 means no reveal is running and every cell is drawn in
     * full. onDraw sets it back to -1 once progress reaches 1.
     */
    public long animStart;
    public boolean continuousShimmer;
    public final Paint highlightPaint;

    public WordmarkView(Context context, AttributeSet attrs) {
        // Uses the cached logo skin and a 250 dp target width.
        this(context, attrs, TvSettings.loadCached(context).logo, 250.0f);
    }

    public WordmarkView(Context context, AttributeSet attrs, String skin, float targetWidthDp) {
        super(context, attrs);
        this.plainPaint = new Paint();
        this.gradientPaint = new Paint();
        this.shadowPaint = new Paint();
        this.glyphPaint = new Paint(1);
        this.random = new Random();
        this.animStart = -1L;
        this.continuousShimmer = false;
        this.highlightPaint = new Paint();
        float density = getResources().getDisplayMetrics().density;
        this.lines = TvHelpers.trimBlankLines(TvHelpers.bannerText(context, skin));
        int columns = 1;
        for (String line : this.lines) {
            columns = Math.max(columns, line.length());
        }
        this.columns = columns;
        int splitColumn = -1;
        switch (TvHelpers.normalizeSkin(skin)) {
            case "cinemarchy":
                splitColumn = 40;
                break;
            case "omarchy":
                break;
            case "radiomarchy":
                splitColumn = 53;
                break;
            case "original":
                // The original skin splits one column past the width of the block letters for
                // "OMARCHY ".
                splitColumn = WordSplitter.toBlockLetters("OMARCHY ")[0].length + 1;
                break;
            default:
                splitColumn = 86;
                break;
        }
        this.splitColumn = splitColumn;
        String resolvedSkin = TvHelpers.normalizeSkin(skin);
        this.reverseSplit = "cinemarchy".equals(resolvedSkin) || "radiomarchy".equals(resolvedSkin);
        // For example, 250 dp at density 2 across 100 columns gives 5 px cells; each row is twice
        // that tall.
        this.cell = (targetWidthDp * density) / columns;
        this.plainPaint.setColor(ThemePalette.themeColor(getResources().getColor(R.color.br_fg, null)));
        this.shadowPaint.setColor(ThemePalette.themeColor(-15856108));
        this.glyphPaint.setColor(ThemePalette.themeColor(getResources().getColor(R.color.br_comment, null)));
        this.glyphPaint.setTextSize(this.cell * 1.7f);
        this.glyphPaint.setTextAlign(Paint.Align.CENTER);
        try {
            this.glyphPaint.setTypeface(HomeUtils.getAppTypeface(getContext()));
        } catch (Exception e) {
            this.glyphPaint.setTypeface(Typeface.MONOSPACE);
        }
        // Per-cell reveal thresholds, later columns tend to appear later
        this.delays = new float[this.lines.length][this.columns];
        for (int row = 0; row < this.lines.length; row++) {
            for (int col = 0; col < this.columns; col++) {
                this.delays[row][col] = Utils.randomInRange(this.random, 0.45f, (col * 0.55f) / this.columns);
            }
        }
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs. One extra cell in each direction leaves room for the
        // half-cell shadow, so 100 columns, 6 lines and 5 px cells give 505 by 65 px.
        setMeasuredDimension((int) Math.ceil((this.columns * this.cell) + this.cell), (int) Math.ceil((this.lines.length * this.cell * 2.0f) + this.cell));
    }

    @Override // android.view.View
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        TvSettings settings = TvSettings.loadCached(getContext());
        // Without reversal, or without a split, the gradient runs diagonally from the split
        // column's x (0 when there is none) to the bottom-right corner.
        if (!this.reverseSplit || this.splitColumn <= 0) {
            float startX = Math.max(0, this.splitColumn) * this.cell;
            this.gradientPaint.setShader(new LinearGradient(startX, 0.0f, w, h, settings.themeDim, settings.themeMode, Shader.TileMode.CLAMP));
            return;
        }
        // When reversed, the gradient spans from the left edge to the split column's x, clamped to
        // at least 1 px; CLAMP holds the end colour beyond that point.
        float endX = Math.max(1.0f, this.splitColumn * this.cell);
        this.gradientPaint.setShader(new LinearGradient(0.0f, 0.0f, endX, h, settings.themeDim, settings.themeMode, Shader.TileMode.CLAMP));
    }

    /**
     * invalidate triggers a frame so onDraw can start its 48 ms loop; switching shimmer off lets
     * that loop stop after the next frame.
     */
    public void setContinuousShimmer(boolean on) {
        this.continuousShimmer = on;
        invalidate();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        float progress;
        float cell = this.cell;
        float grid = cell * 2.0f;
        if (this.animStart < 0) {
            progress = 1.0f;
        } else {
            // Progress rises from 0 to 1 over 650 ms after animStart.
            progress = Math.min(1.0f, (SystemClock.uptimeMillis() - this.animStart) / 650.0f);
        }
        // First pass draws the offset shadow, second pass the wordmark itself
        for (int pass = 0; pass < 2; pass++) {
            float offset = pass == 0 ? cell * 0.5f : 0.0f;
            for (int row = 0; row < this.lines.length; row++) {
                String line = this.lines[row];
                for (int col = 0; col < line.length(); col++) {
                    char ch = line.charAt(col);
                    if (ch != ' ') {
                        float x = (col * cell) + offset;
                        float y = (row * grid) + offset;
                        if (progress < this.delays[row][col]) {
                            // An unrevealed cell shows a random glyph on about two frames in
                            // three, only in the main pass, centred in the cell with its baseline
                            // at 80% of the row height, so it flickers.
                            if (pass == 1 && this.random.nextInt(3) > 0) {
                                canvas.drawText(String.valueOf(GLYPHS.charAt(this.random.nextInt(GLYPHS.length()))), (cell / 2.0f) + x, (grid * 0.8f) + y, this.glyphPaint);
                            }
                        } else {
                            // Marks cells that take the gradient; the shimmer also uses it to
                            // choose between cyan and accent.
                            boolean rightSide = this.splitColumn >= 0 && (this.reverseSplit ? col < this.splitColumn : col >= this.splitColumn);
                            Paint paint = pass == 0 ? this.shadowPaint : rightSide ? this.gradientPaint : this.plainPaint;
                            if (pass == 1 && this.continuousShimmer && progress >= 1.0f) {
                                // The highlight sweeps from column -12 to columns+12 every 3200
                                // ms; with 100 columns, 1600 ms in gives highlightX 50. Cells
                                // within 2.2 columns get the bright foreground, and those within
                                // 6.5 get cyan or accent.
                                float phase = (SystemClock.uptimeMillis() % 3200) / 3200.0f;
                                float highlightX = (phase * (this.columns + 24)) - 12.0f;
                                float distance = Math.abs(col - highlightX);
                                if (distance < 6.5f) {
                                    ThemePalette colors = ThemePalette.current();
                                    this.highlightPaint.setColor(distance < 2.2f ? colors.brightForeground : rightSide ? colors.cyan : colors.accent);
                                    paint = this.highlightPaint;
                                }
                            }
                            // Each rectangle extends 0.5 px right and down so neighbouring cells
                            // overlap. Four characters fill only the top, bottom, left or right
                            // half of the cell, and any other non-space character fills the whole
                            // cell.
                            switch (ch) {
                                case 0x2580:
                                    canvas.drawRect(x, y, x + cell + 0.5f, y + (grid / 2.0f) + 0.5f, paint);
                                    break;
                                case 0x2584:
                                    canvas.drawRect(x, y + (grid / 2.0f), x + cell + 0.5f, y + grid + 0.5f, paint);
                                    break;
                                case 0x258C:
                                    canvas.drawRect(x, y, x + (cell / 2.0f) + 0.5f, y + grid + 0.5f, paint);
                                    break;
                                case 0x2590:
                                    canvas.drawRect(x + (cell / 2.0f), y, x + cell + 0.5f, y + grid + 0.5f, paint);
                                    break;
                                default:
                                    canvas.drawRect(x, y, x + cell + 0.5f, y + grid + 0.5f, paint);
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // While revealing, it redraws about every 33 ms. Once done, it resets animStart so later
        // draws skip the reveal, and keeps a 48 ms loop only for shimmer.
        if (progress < 1.0f) {
            postInvalidateDelayed(33L);
            return;
        }
        this.animStart = -1L;
        if (this.continuousShimmer) {
            postInvalidateDelayed(48L);
        }
    }
}
