/*
 * Runs on each global layout pass of MainActivity and gives every child of every bar in bottomBar
 * a backing, so text stays legible over the wallpaper. It first builds a fingerprint from the
 * wallpaper load count, the transparency setting and each tile's rectangle relative to container.
 * When that fingerprint equals the one stored in lastHeaderText, it returns early. Otherwise, for
 * each tile, it finds the extreme wallpaper pixel behind it, applies the dim overlay, and searches
 * for the lowest backing alpha that reaches a contrast ratio of 4.7.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;
import com.dorravio.home.WallpaperView;

import java.util.ArrayList;

/**
 * Gives every tile in the bottom bars a backing just opaque enough that the theme's text
 * colors keep a contrast ratio of at least 4.7 against the wallpaper behind the tile.
 * The work is skipped while tile positions, wallpaper and transparency are unchanged.
 */
public final class TileContrastUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

    public final MainActivity activity;

    public TileContrastUpdater(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        MainActivity a = activity;
        // A container height of zero means layout has not happened yet, so tile positions would be
        // meaningless.
        if (a.container.getHeight() == 0) return;
        WallpaperView bg = a.findViewById(R.id.bg);
        TvSettings s = TvSettings.loadCached(a);

        ArrayList<View> tiles = new ArrayList<>();
        // Gather all tile cells from every bar
        for (int bi = 0; bi < a.bottomBar.getChildCount(); bi++) {
            View bar = a.bottomBar.getChildAt(bi);
            // Only ViewGroup children of bottomBar are treated as bars; any other child adds no
            // tiles.
            if (bar instanceof ViewGroup) {
                ViewGroup barGroup = (ViewGroup) bar;
                for (int ti = 0; ti < barGroup.getChildCount(); ti++) tiles.add(barGroup.getChildAt(ti));
            }
        }

        StringBuilder fp = new StringBuilder();
        fp.append(bg.loadCount).append(':').append(s.transparency).append(':');
        int[] barLoc = new int[2];
        int[] bgLoc = new int[2];
        a.container.getLocationInWindow(bgLoc);
        RectF[] capRects = new RectF[tiles.size()];
        for (int i = 0; i < tiles.size(); i++) {
            View t = tiles.get(i);
            t.getLocationInWindow(barLoc);
            // Rectangles use container coordinates, the same space used below to index the
            // wallpaper bitmap.
            capRects[i] = new RectF(
                barLoc[0] - bgLoc[0], barLoc[1] - bgLoc[1],
                barLoc[0] - bgLoc[0] + t.getWidth(),
                barLoc[1] - bgLoc[1] + t.getHeight());
            fp.append(capRects[i].toShortString());
        }
        if (fp.toString().equals(a.lastHeaderText)) return;
        // The fingerprint is stored before the tiles are processed, so a later identical layout
        // does no work.
        a.lastHeaderText = fp.toString();

        for (int i = 0; i < tiles.size(); i++) {
            RectF capRect = capRects[i];
            if (capRect.isEmpty()) continue;

            // Brightest wallpaper pixel behind the tile (darkest one on light themes)
            int bestColor;
            boolean light = ThemePalette.current().light;
            Bitmap tb = bg.wallpaperBitmap;
            if (tb == null) {
                bestColor = light ? 0x000000 : 0xFFFFFF;
            } else {
                // The rectangle is clipped to the bitmap's bounds. A tile lying fully outside the
                // bitmap leaves bestColor at 0, which is black.
                int bl = Math.max(0, (int) capRect.left), bt = Math.max(0, (int) capRect.top);
                int bri = Math.min(tb.getWidth(), (int) capRect.right), brb = Math.min(tb.getHeight(), (int) capRect.bottom);
                bestColor = 0;
                if (bri > bl && brb > bt) {
                    int[] px = new int[bri - bl];
                    double bestVal = -1.0;
                    // Sampling every fourth row and column cuts the pixel reads to about one
                    // sixteenth.
                    for (int y = bt; y < brb; y += 4) {
                        tb.getPixels(px, 0, bri - bl, bl, y, bri - bl, 1);
                        for (int x = 0; x < bri - bl; x += 4) {
                            int c = px[x] & 0xFFFFFF;
                            double lum = OmarchyUtils.luminance(c);
                            // On light themes luminance is inverted, so the maximum picks the
                            // darkest pixel instead of the brightest.
                            if (light) lum = 1.0 - lum;
                            if (lum > bestVal) {
                                bestColor = c;
                                bestVal = lum;
                            }
                        }
                    }
                }
                float overlay = 0f;
                if (bg.dimOverlay) {
                    int lvl = OmarchyUtils.parseLightMode(TvSettings.loadCached(bg.getContext()).wallpaperDim);
                    // At dim level 1, 10% of the theme background is blended over the pixel.
                    // Higher levels blend 25%, and levels of zero or less blend none.
                    overlay = lvl <= 0 ? 0f : lvl == 1 ? 0.1f : 0.25f;
                }
                if (overlay > 0f) {
                    bestColor = OmarchyUtils.blendColors(overlay, ThemePalette.current().background, bestColor);
                }
            }
            ThemePalette tc = s.themeSpec;
            int[] contrastOptions = {
                    tc.contrastText & 0xFFFFFF,
                    tc.brightForeground & 0xFFFFFF,
                    s.themeDim & 0xFFFFFF};
            // The lowest luminance among the three text colors is used as the text side of the
            // contrast ratio.
            double txtBg = Double.MAX_VALUE;
            for (int j = 0; j < contrastOptions.length; j++) {
                txtBg = Math.min(txtBg, OmarchyUtils.luminance(contrastOptions[j]));
            }
            // Transparency is clamped to 0..60 percent, and the search starts at alpha 1 - mix.
            // For example, transparency 40 starts at 0.6 and steps by 0.01 until (brighter + 0.05)
            // / (darker + 0.05) reaches 4.7. If no step passes, or transparency is 0 so the loop
            // never runs, the backing stays fully opaque.
            float mix = Math.max(0f, Math.min(60f, s.transparency)) / 100f;
            float border = 1f;
            for (float a2 = 1f - mix; a2 < 1f; a2 += 0.01f) {
                double lum = OmarchyUtils.luminance(OmarchyUtils.blendColors(a2, ThemePalette.current().background, bestColor));
                double ratio = (Math.max(txtBg, lum) + 0.05) / (Math.min(txtBg, lum) + 0.05);
                if (ratio >= 4.7) {
                    border = Math.min(1f, a2);
                    break;
                }
            }
            // The chosen alpha, scaled to 0..255, becomes the top byte over the background's RGB;
            // for example, 0.6 gives 153.
            int borderC = Math.round(border * 255f) << 24 | (ThemePalette.current().background & 0xFFFFFF);

            tiles.get(i).setBackground(a.makeBorder(borderC));
        }
    }
}
