package com.dorravio.home;

import app.ui.FractalBackdrop;
import app.ui.OmarchyUtils;
import app.ui.ThemePalette;
import app.ui.TvSettings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class WallpaperView extends View {

    public Bitmap wallpaperBitmap;
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint overlayPaint = new Paint();

    // True when a decoded image (not the generated gradient) is shown; enables the dim overlay.
    public boolean dimOverlay;

    // Tracks what settings the bitmap was built from, so the wallpaper is not
    // decoded again when nothing changed.
    public String wallpaperKey;
    public long   fileTimestamp;
    public long   settingsSignature;
    // Count of actual wallpaper loads.
    public int    loadCount;

    // Reloads only when the wallpaper file changed on disk (modification time) or
    // any other decode-affecting setting changed.
    public final void reloadIfChanged() {
        String wp = TvSettings.loadCached(getContext()).wallpaper;
        // File.lastModified() gives 0 for a missing file, so an asset key and a missing file both
        // compare as 0.
        long ts = wp.startsWith("/") ? new File(wp).lastModified() : 0;
        if (wp.equals(wallpaperKey) && ts == fileTimestamp
                && computeSettingsSignature() == settingsSignature) return;
        // Before layout nothing is reloaded and the recorded key stays stale, so the next call
        // checks again; onSizeChanged loads once a size exists.
        if (getWidth() > 0) {
            Bitmap old = wallpaperBitmap;
            wallpaperBitmap = loadWallpaper(getWidth(), getHeight());
            // The old bitmap is recycled only after the field points at the new one, so onDraw
            // never draws a recycled bitmap.
            if (old != null) old.recycle();
            invalidate();
        }
    }

    /**
     * Any change to a decode-affecting setting or the theme name should change this value.
     * themeDim is masked to its unsigned low 32 bits so a negative value does not sign-extend over
     * the other shifted fields.
     */
    public final long computeSettingsSignature() {
        TvSettings s = TvSettings.loadCached(getContext());
        return (long) s.transparency << 40
                ^ (long) s.wallpaperDim.hashCode() << 20
                ^ (s.themeDim & 0xFFFFFFFFL)
                ^ (long) ThemePalette.current().name.hashCode() << 8
                ^ (long) s.wallpaperBg << 52
                ^ (s.syncPcWallpaper ? 1L << 58 : 0);
    }

    public WallpaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false); // ensure onDraw is called
    }

    /** Reads an asset fully; Base64-decodes it when it starts with "UklG". */
    public static byte[] readAssetBytes(Context ctx, String path) {
        try (InputStream is = ctx.getAssets().open(path); ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
            byte[] data = bos.toByteArray();
            // Assets stored as Base64 text are recognised by this prefix; other data is returned
            // unchanged.
            if (data.length >= 4 && data[0] == 'U' && data[1] == 'k' && data[2] == 'l' && data[3] == 'G') {
                return Base64.decode(data, 0);
            }
            return data;
        } catch (Exception e) {
            // Read and Base64 failures both give null, which loadWallpaper turns into the
            // gradient.
            return null;
        }
    }

    /**
     * Resolve a wallpaper setting to an asset path. Explicit entries
     * (wallpapers/....webp) are returned as-is; the omarchy keys pick an entry by
     * index from the active theme's wallpaper folder (falling back to
     * tokyo-night). Returns null for anything else or when no wallpaper exists.
     */
    public static String resolveWallpaper(Context ctx, String key, int nonce) {
        // An explicit entry is not checked here; a missing asset gives null from readAssetBytes
        // later.
        if (key != null && key.startsWith("wallpapers/") && key.endsWith(".webp")) return key;
        if ("omarchy".equals(key) || "omarchy-liftoff".equals(key) || "omarchy-road".equals(key)) {
            String theme = ThemePalette.current().name;
            String[] list = listWallpapers(ctx, theme);
            if (list.length == 0) list = listWallpapers(ctx, "tokyo-night");
            if (list.length == 0) return null;
            int n = nonce;
            // omarchy-road maps index 0 to the second entry.
            if ("omarchy-road".equals(key) && n == 0) n = 1;
            // The nonce wraps around the list: with 3 entries, nonce 4 picks index 1. With one
            // entry, omarchy-road's index 1 wraps to 0.
            return list[n % list.length];
        }
        return null;
    }

    public static String[] listWallpapers(Context ctx, String theme) {
        try {
            String[] names = ctx.getAssets().list("wallpapers/" + theme);
            if (names == null || names.length == 0) return new String[0];
            // Sorting gives a fixed order, so the same nonce picks the same file each time.
            Arrays.sort(names);
            ArrayList<String> out = new ArrayList<>();
            for (String n : names) {
                // .mp4 video wallpapers are skipped here.
                if (!n.endsWith(".mp4")) out.add("wallpapers/" + theme + "/" + n);
            }
            return out.toArray(new String[0]);
        } catch (IOException e) {
            return new String[0];
        }
    }

    /**
     * Center-cropped source rect {left, top, right, bottom} so a wallpaper fills
     * the view without stretching (aspect preserved, overflow cropped equally).
     */
    public static int[] centerCropRect(int srcW, int srcH, int dstW, int dstH) {
        double targetRatio = (double) dstW / dstH;
        double imageRatio = (double) srcW / srcH;
        int cropW, cropH;
        // Example: 4000x3000 into 1920x1080 (ratio 1.778) keeps width 4000 and crops height to
        // round(4000/1.778)=2250, giving {0, 375, 4000, 2625}.
        if (imageRatio > targetRatio) {
            cropH = srcH;
            cropW = (int) Math.round(srcH * targetRatio);
        } else {
            cropW = srcW;
            cropH = (int) Math.round(srcW / targetRatio);
        }
        // Clamping keeps rounding from exceeding the source and keeps each side at least 1.
        cropW = Math.max(1, Math.min(srcW, cropW));
        cropH = Math.max(1, Math.min(srcH, cropH));
        int x = (srcW - cropW) / 2;
        int y = (srcH - cropH) / 2;
        return new int[]{x, y, x + cropW, y + cropH};
    }

    /**
     * The video wallpaper asset for the setting: the resolved .webp path with an
     * .mp4 extension, if that asset exists. Returns null when there is none.
     */
    public static String findVideoPath(Context ctx, String setting, int nonce) {
        String preview = resolveWallpaper(ctx, setting, nonce);
        if (preview == null || !preview.endsWith(".webp")) return null;
        String video = preview.substring(0, preview.length() - ".webp".length()) + ".mp4";
        try {
            // Opening and closing the asset only checks that it exists.
            ctx.getAssets().open(video).close();
            return video;
        } catch (Exception e) {
            return null;
        }
    }

    public final Bitmap loadWallpaper(int w, int h) {
        float density = getResources().getDisplayMetrics().density;
        // A wallpaper file is used only when PC sync is on and the file exists;
        // otherwise the bundled asset wallpapers are used.
        TvSettings ts = TvSettings.loadCached(getContext());
        String setting = ts.wallpaper;
        boolean fileMode = setting.startsWith("/") && ts.syncPcWallpaper && new File(setting).isFile();
        Handler fractalHandler = FractalBackdrop.handler;
        // An absolute path without file mode, and the fractal setting, both load as the omarchy
        // asset.
        String effectiveSetting =
                setting.startsWith("/") && !fileMode ? "omarchy"
                : "radiomarchy:fractals".equals(setting) ? "omarchy" : setting;

        // The raw setting is recorded before decoding, so a wallpaper that falls back to the
        // gradient is not decoded again on every reloadIfChanged call.
        wallpaperKey = setting;
        fileTimestamp = fileMode ? new File(setting).lastModified() : 0;
        settingsSignature = computeSettingsSignature();
        loadCount++;

        String path = fileMode ? null
                : resolveWallpaper(getContext(), effectiveSetting, TvSettings.loadCached(getContext()).wallpaperBg);
        // Cleared before any return; set only after a successful decode, so the gradient never
        // gets the scrim.
        dimOverlay = false;
        if (path == null && !fileMode) return createGradientBitmap(density, w, h);

        byte[] assetBytes = (fileMode) ? null : readAssetBytes(getContext(), path);
        if (!fileMode && assetBytes == null) {
            return createGradientBitmap(density, w, h);
        }

        // Read only the bounds to work out how far we can downsample, then decode
        // a center-cropped region at that reduced size instead of the whole image.
        Bitmap src = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            if (fileMode) {
                BitmapFactory.decodeFile(effectiveSetting, bounds);
            } else {
                BitmapFactory.decodeByteArray(assetBytes, 0, assetBytes.length, bounds);
            }
            int iw = bounds.outWidth, ih = bounds.outHeight;
            // Zero or negative bounds mean the data could not be read as an image.
            if (iw <= 0 || ih <= 0) return createGradientBitmap(density, w, h);

            int[] cr = centerCropRect(iw, ih, w, h);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The wallpaper is opaque, so RGB_565 uses half the memory of ARGB_8888.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            // Pick the largest power-of-two sample that keeps both crop dimensions
            // >= the destination (drawBitmap filters from there).
            int sw = cr[2] - cr[0], sh = cr[3] - cr[1];
            int sample = 1;
            while (sw / (sample * 2) >= w && sh / (sample * 2) >= h) sample *= 2;
            opts.inSampleSize = sample;

            try {
                InputStream stream = fileMode ? new FileInputStream(effectiveSetting) : new ByteArrayInputStream(assetBytes);
                try (InputStream is = stream) {
                    BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(is, false);
                    try {
                        // The rect is in full-image coordinates; inSampleSize only shrinks the output.
                        src = regionDecoder.decodeRegion(new Rect(cr[0], cr[1], cr[2], cr[3]), opts);
                    } finally {
                        regionDecoder.recycle();
                    }
                }
            } catch (Exception re) {
                src = null;
            }
            // If region decoding fails, fall back to a downsampled whole decode
            // (still bounded) + a crop rect.
            Rect srcRect = null;
            if (src == null) {
                int ws = 1;
                while (iw / (ws * 2) >= w && ih / (ws * 2) >= h) ws *= 2;
                opts.inSampleSize = ws;
                if (fileMode) {
                    src = BitmapFactory.decodeFile(effectiveSetting, opts);
                } else {
                    src = BitmapFactory.decodeByteArray(assetBytes, 0, assetBytes.length, opts);
                }
                if (src == null) return createGradientBitmap(density, w, h);
                // The crop is recomputed in the decoded bitmap's own size.
                int[] sc = centerCropRect(src.getWidth(), src.getHeight(), w, h);
                srcRect = new Rect(sc[0], sc[1], sc[2], sc[3]); // already in the downsampled image's own coordinates
            }
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            Canvas oc = new Canvas(out);
            Paint op = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            // A null srcRect draws the whole bitmap, which is right for an already cropped region.
            oc.drawBitmap(src, srcRect,
                    new Rect(0, 0, w, h), op);
            src.recycle();
            dimOverlay = true;
            return out;
        } catch (Throwable t) {
            // Any failure or OOM falls back to the generated gradient.
            if (src != null) src.recycle();
            return createGradientBitmap(density, w, h);
        }
    }

    public static Bitmap createGradientBitmap(float density, int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        ThemePalette c = ThemePalette.current();

        p.setShader(new LinearGradient(0, 0, 0, h,
                c.background | 0xFF000000, c.darkerBackground | 0xFF000000, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, p);

        // The outer stop uses the colour with alpha 0, so each glow fades to transparent.
        int magentaBase = c.magenta & 0x00FFFFFF;
        p.setShader(new RadialGradient(w * 0.82f, h * 0.12f, w * 0.55f,
                new int[] { magentaBase | 0x40000000, magentaBase | 0x14000000, magentaBase },
                new float[] { 0f, 0.45f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, p);

        int accentBase = c.accent & 0x00FFFFFF;
        p.setShader(new RadialGradient(w * 0.12f, h * 0.95f, w * 0.6f,
                new int[] { accentBase | 0x33000000, accentBase | 0x10000000, accentBase },
                new float[] { 0f, 0.5f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, p);

        int cyanBase = c.cyan & 0x00FFFFFF;
        p.setShader(new RadialGradient(w * 0.55f, h * 0.55f, w * 0.25f,
                new int[] { cyanBase | 0x14000000, cyanBase },
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, p);

        p.setShader(null);

        // Subtle dot grid.
        float spacing = 24 * density;
        // & binds tighter than |, so the colour keeps its RGB and takes alpha 0x26.
        p.setColor(c.darkForeground & 0x00FFFFFF | 0x26000000);
        float dotSize = Math.max(1.5f, 1.5f * density);
        for (float y = spacing / 2f; y < h; y += spacing) {
            for (float x = spacing / 2f; x < w; x += spacing) {
                canvas.drawRect(x, y, x + dotSize, y + dotSize, p);
            }
        }

        // Horizontal lines in the lower part, getting denser and stronger downwards.
        p.setStrokeWidth(Math.max(1, density));
        float step = 26 * density;
        float minStep = 5 * density;
        int alpha = 0x10;
        int alphaStep = 2;
        int maxAlpha = 0x22;
        // Starts at 62% of the height. At density 1 the gaps are 26, 21.3, 17.5 ... down to 5;
        // alpha rises by 2 per line and stops at 0x22 after nine lines.
        for (float y = h * 0.62f; y < h; ) {
            p.setColor((alpha << 24) | (c.accent & 0x00FFFFFF));
            canvas.drawLine(0, y, w, y, p);
            y += step;
            step = Math.max(minStep, step * 0.82f);
            alpha = Math.min(maxAlpha, alpha + alphaStep);
        }

        return bmp;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Build the bitmap on demand if onSizeChanged has not built it yet.
        if (wallpaperBitmap == null && getWidth() > 0) {
            wallpaperBitmap = loadWallpaper(getWidth(), getHeight());
        }
        if (wallpaperBitmap != null) {
            TvSettings ts = TvSettings.loadCached(getContext());
            if (ts.antiBurnIn) {
                // Shift the wallpaper by up to ±2 px on a 45 s period so no pixel
                // stays lit identically for long.
                final long t = System.currentTimeMillis();
                final long period = 45_000L;
                // dx steps through -2..2 every 45 s; dy steps once per 225 s, so all 25 offsets
                // repeat every 1125 s.
                final float dx = (float) ((t / period % 5) - 2);
                final float dy = (float) (((t / (period * 5)) % 5) - 2);
                canvas.save();
                canvas.translate(dx, dy);
                canvas.drawBitmap(wallpaperBitmap, 0, 0, bitmapPaint);
                canvas.restore();
            } else {
                canvas.drawBitmap(wallpaperBitmap, 0, 0, bitmapPaint);
            }
        }

        // Scrim over a decoded wallpaper, strength taken from the wallpaper-dim
        // setting. The generated gradient is left untouched.
        if (dimOverlay && wallpaperBitmap != null) {
            TvSettings ts = TvSettings.loadCached(getContext());
            int level = OmarchyUtils.parseLightMode(ts.wallpaperDim);
            // Level 1 gives alpha round(0.10*255)=26, level 2 and above round(0.25*255)=64.
            float alpha = level <= 0 ? 0f : level == 1 ? 0.10f : 0.25f;
            if (alpha > 0f) {
                overlayPaint.setColor((Math.round(alpha * 255) << 24) | OmarchyUtils.accentColor());
                canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
            }
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Drop the previous wallpaper before loading the next so two full-size
        // bitmaps are not held at once. Reload only when the view has real dimensions.
        if (wallpaperBitmap != null) wallpaperBitmap.recycle();
        wallpaperBitmap = null;
        if (w > 0 && h > 0) {
            wallpaperBitmap = loadWallpaper(w, h);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Free the wallpaper; onDraw rebuilds it lazily.
        if (wallpaperBitmap != null) wallpaperBitmap.recycle();
        wallpaperBitmap = null;
    }

}
