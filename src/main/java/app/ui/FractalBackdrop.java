/*
 * Shows an optional fractal wallpaper behind the home screen and recolors the home rows to match
 * the current fractal. All state is static: one container with two stacked image views, their
 * bitmaps, one drift animator and a cycle task on a main-looper handler. attach either builds the
 * views just after an anchor view or resumes existing ones, then starts the drift and posts the
 * cycle task. stopAll halts the animation and the cycle; releaseViews also drops views and
 * bitmaps. applyPalette and applyDimOverlay return early unless attach has stored an activity.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorravio.home.MainActivity;
import com.dorravio.home.RadioPlayer;

/** Optional home backdrop: fractal images with a Ken Burns drift,
 *  and colors taken from the current fractal on the home rows. */
public abstract class FractalBackdrop {
    /** Delay before the cycle task runs. */
    private static final long BG_FAST = 12_000;

    /**
     * Null whenever no backdrop is attached; attach treats a non-null container as a resume rather
     * than a fresh build.
     */
    public static FrameLayout container;
    public static ImageView imageA, imageB;

    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Chooses which image the drift restarts on when attach resumes; a fresh build resets it to
     * true with imageA shown.
     */
    public static boolean primaryActive = true;
    public static Activity activity;

    public static Bitmap bitmapA;
    public static Bitmap bitmapB;

    public static ObjectAnimator animator;
    public static final BackgroundCycler cycleTask = new BackgroundCycler();
    /**
     * Its parity picks the drift direction, and a resuming attach passes it to applyPalette as the
     * fractal id.
     */
    public static int cycleCount;
    /**
     * Guards against starting a second drift or posting the cycle task twice.
     */
    public static boolean running;

    public static void applyPalette(int fractalId) {
        // Only a MainActivity has home rows to recolor.
        if (!(activity instanceof MainActivity ma)) return;
        ThemePalette theme = ThemePalette.current();
        // floorMod keeps the index in 0..11 even for negative ids, e.g. 14 maps to 2 and -1 to 11;
        // each entry must hold at least nine floats, as the primary color reads 0..2 and the
        // secondary 6..8.
        float[] components = TvHelpers.fractalPalettes[Math.floorMod(fractalId, 12)];
        int base = theme.background;
        int primary = FractalView.blendColor(FractalView.rgbToColor(components[0], components[1], components[2]), base);
        int secondary = FractalView.blendColor(FractalView.rgbToColor(components[6], components[7], components[8]), base);
        HomeView rows = ma.contentRows;
        // applyAccent runs only when the rows are not yet custom-themed or either color differs,
        // so repeating the same fractal changes nothing.
        if (rows != null && rows.palette != null
                && (!rows.customThemed || primary != rows.customAccent || secondary != rows.customSecondary)) {
            rows.customThemed = true;
            rows.customAccent = primary;
            rows.customSecondary = secondary;
            rows.applyAccent();
        }
    }

    /** Re-read the dim setting and update the wallpaper overlay live. */
    public static void applyDimOverlay() {
        if (activity == null) return;
        int v = OmarchyUtils.parseLightMode(TvSettings.loadCached(activity).wallpaperDim);
        // A parsed level of 0 or less clears the overlay, 1 gives 10% black and any higher level
        // 25%, e.g. level 2 gives alpha round(0.25 × 255) = 64; SRC_ATOP darkens only the image's
        // own pixels.
        float alpha = v <= 0 ? 0f : (v == 1 ? 0.1f : 0.25f);
        PorterDuffColorFilter dim = alpha > 0
                ? new PorterDuffColorFilter(Color.argb(Math.round(alpha * 255), 0, 0, 0), PorterDuff.Mode.SRC_ATOP) : null;
        if (imageA != null) imageA.setColorFilter(dim);
        if (imageB != null) imageB.setColorFilter(dim);
    }

    public static void releaseViews() {
        // Stops the cycle task and drift first so neither touches views that are about to be
        // dropped.
        stopAll();
        FrameLayout c = container;
        container = null;
        imageA = imageB = null;
        activity = null;
        Bitmap oldA = bitmapA, oldB = bitmapB;
        bitmapA = bitmapB = null;
        // Each bitmap is recycled only when it is present and not already recycled.
        if (oldA != null && !oldA.isRecycled()) oldA.recycle();
        if (oldB != null && !oldB.isRecycled()) oldB.recycle();
        if (c == null) return;
        // Errors while detaching are swallowed so teardown always completes.
        try {
            if (c.getParent() instanceof ViewGroup p) p.removeView(c);
        } catch (Throwable ignored) {
        }
    }

    public static void stopAll() {
        running = false;
        handler.removeCallbacks(cycleTask);
        if (animator != null) { animator.cancel(); animator = null; }
    }

    public static void attach(Activity act, View anchor) {
        TvSettings bgSettings = TvSettings.loadCached(act);
        // The backdrop exists only for the "radiomarchy:fractals" wallpaper and an anchor inside a
        // ViewGroup; otherwise everything is torn down and a custom theme left by applyPalette is
        // reverted.
        if (!"radiomarchy:fractals".equals(bgSettings.wallpaper)
                || anchor == null || !(anchor.getParent() instanceof ViewGroup)) {
            stopAll();
            releaseViews();
            if (act instanceof MainActivity ma
                    && ma.contentRows != null && ma.contentRows.customThemed) {
                ma.contentRows.customThemed = false;
                if (ma.contentRows.palette != null) ma.contentRows.applyAccent();
            }
            return;
        }
        ViewGroup parent = (ViewGroup) anchor.getParent();
        activity = act;
        RadioPlayer.getInstance(act).resumeOrLoadPlaylist();
        // Resuming an existing backdrop only refreshes dim and palette, and restarts drift and
        // cycle when they were stopped.
        if (container != null) {
            applyDimOverlay();
            applyPalette(cycleCount);
            if (!running) {
                running = true;
                animateKenBurns(primaryActive ? imageA : imageB);
                handler.removeCallbacks(cycleTask);
                handler.postDelayed(cycleTask, BG_FAST);
            }
            return;
        }
        FrameLayout frame = new FrameLayout(act);
        frame.setFocusable(false);
        frame.setClickable(false);
        frame.setImportantForAccessibility(ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_NO);
        frame.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        imageA = new ImageView(act);
        imageA.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageA.setFocusable(false);
        imageA.setClickable(false);
        imageA.setImportantForAccessibility(ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_NO);
        imageA.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        imageB = new ImageView(act);
        imageB.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageB.setFocusable(false);
        imageB.setClickable(false);
        imageB.setImportantForAccessibility(ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_NO);
        imageB.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        frame.addView(imageA, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(imageB, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int idx = parent.indexOfChild(anchor);
        // The frame goes just after the anchor in its parent's child order, drawing over it, with
        // a copy of the anchor's layout params.
        parent.addView(frame, idx + 1, new ViewGroup.LayoutParams(anchor.getLayoutParams()));
        container = frame;
        primaryActive = true;
        cycleCount = 0;
        Bitmap first = TvHelpers.loadFractalBitmap(act, 0);
        // If the first fractal cannot be loaded, the frame that was just added is removed again
        // and no backdrop shows.
        if (first == null) {
            releaseViews();
            return;
        }
        bitmapA = first;
        imageA.setImageBitmap(bitmapA);
        // Only imageA is visible at the start; imageB stays fully transparent.
        imageA.setAlpha(1f);
        imageB.setAlpha(0f);
        applyDimOverlay();
        applyPalette(0);
        // Starts the drift on imageA and schedules the cycle task 12 seconds out.
        if (!running) {
            running = true;
            animateKenBurns(primaryActive ? imageA : imageB);
            handler.removeCallbacks(cycleTask);
            handler.postDelayed(cycleTask, BG_FAST);
        }
    }

    public static void animateKenBurns(ImageView iv) {
        // Any earlier drift is cancelled so only one animator runs at a time.
        if (animator != null) { animator.cancel(); animator = null; }
        if (iv == null) return;
        // Both parities scale from 1 to 1.05; parity only flips the drift, so even counts move 18
        // px right and 10 px up and odd counts 18 px left and 10 px down.
        boolean zoomIn = (cycleCount % 2 == 0);
        float endScale = 1.05f;
        float direction = zoomIn ? 1f : -1f;
        float maxTx = direction * 18f;
        float maxTy = -direction * 10f;
        // Resetting first makes each drift start from the untransformed image, not from where the
        // last one stopped.
        iv.setScaleX(1f);
        iv.setScaleY(1f);
        iv.setTranslationX(0f);
        iv.setTranslationY(0f);
        animator = ObjectAnimator.ofPropertyValuesHolder(iv,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, endScale),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, endScale),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, maxTx),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, maxTy));
        // At 13.6 s the drift outlasts the 12 s delay before the cycle task runs.
        animator.setDuration(13600L);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }
}
