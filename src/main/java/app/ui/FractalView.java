/*
 * A GLSurfaceView that draws animated fractal scenes through FractalRenderer in when-dirty mode,
 * with a Choreographer frame callback registered while animating. Static helpers turn device facts
 * (total RAM, the GPU name saved under "fractals.gpu", the system low-RAM flag, the saved light
 * preference) into choices of light mode, frame rate, float precision, quality and render height.
 * updateSurfaceSize applies that height by fixing the surface buffer size. Animation starts on
 * attach or resume and stops on detach, pause or switchToLightMode. updateSurfaceSize and
 * stopRendering hand their main-thread work to mainHandler when called from another thread. Scene
 * changes go through currentIndex plus the renderer's switchRequested flag.
 */
package app.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;

import app.config.MultiHandler;

import java.util.Locale;
import java.util.Random;

public final class FractalView extends GLSurfaceView {
    /**
     * Index order matters: shiftFractal wraps over it, buildShaderHeader turns bit i of its mask
     * into S<i>, and low precision skips indexes 0 and 1.
     */
    public static final String[] FRACTAL_TYPES = {"mandelbrot", "julia", "plasma", "tunnel", "kaliset"};
    public static final String[] COLOR_SCHEMES = {"random", "theme", "rainbow", "fire"};
    public static final String[] QUALITY_LEVELS = {"auto", "ultra", "high", "medium", "low"};
    public static final QualityLevel[] QUALITY_PRESETS = {new QualityLevel("ultra", 2, 500.0f), new QualityLevel("high", 1, 320.0f), new QualityLevel("medium", 1, 180.0f), new QualityLevel("low", 1, 110.0f), new QualityLevel("light", 1, 24.0f)};
    public final FrameDispatcher frameCallback;
    public final FractalRenderer renderer;
    public final long[] frameTimes;
    public long lastFrameTime;
    public long fpsWindowStart;
    public int frameCount;
    /**
     * These fields are volatile so values set on the UI thread are visible to the GL rendering
     * thread; -1 means no scene has been picked here yet.
     */
    public volatile int currentIndex;
    public volatile int pendingIndex;
    public volatile int frameIndex;
    public volatile int fractalType;
    public volatile float renderScale;
    public final Handler mainHandler;
    public boolean isAnimating;
    public long startTime;
    public float touchX;
    public float touchY;
    public boolean isSmallScreen;
    public boolean preferLight;
    public boolean fallbackApplied;
    public final long totalRam;
    public int viewWidth;
    public int viewHeight;
    public volatile MultiHandler frameListener;
    public volatile Runnable pendingTask;
    public int tileCount;

    public FractalView(Context context) {
        super(context);
        this.renderer = new FractalRenderer(this);
        this.frameTimes = new long[8];
        this.frameCallback = new FrameDispatcher(0, this);
        this.renderScale = 1.0f;
        this.pendingIndex = -1;
        this.currentIndex = -1;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.totalRam = readTotalMemory(context);
        this.preferLight = context.getApplicationContext().getSharedPreferences("dorravio", 0).getBoolean("fractals.prefer_light", false);
        // Requests an OpenGL ES 2.0 context; GLSurfaceView requires this call before setRenderer.
        setEGLContextClientVersion(2);
        // Keeps the GL context across onPause where the device allows it, so GL resources can
        // survive a pause.
        setPreserveEGLContextOnPause(true);
        setRenderer(this.renderer);
        // Frames are drawn only when a render is requested, not in a continuous loop.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public static long readTotalMemory(Context context) {
        // Returns 0 for a null context, a missing service or any error; isLowMemory treats 0 as
        // unknown, not low.
        if (context == null) {
            return 0L;
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return 0L;
            }
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return mi.totalMem;
        } catch (Throwable t) {
            return 0L;
        }
    }

    public static boolean isLowMemory(long totalRam) {
        // The threshold is 2560 MiB: a 2 GiB device (2,147,483,648 bytes) counts as low, a 3 GiB
        // one does not.
        return totalRam > 0 && totalRam <= 2560L * 1024L * 1024L;
    }

    public static boolean supportsFractals(long totalRam, String gpu, boolean preferLight, boolean lowRamFlag) {
        // True marks a limited device: light mode preferred, the low-RAM flag, at most 2560 MiB,
        // or a GPU name containing any listed substring; the double negation below is an OR of
        // those contains checks, and an empty GPU name matches none.
        if (preferLight || lowRamFlag || isLowMemory(totalRam)) {
            return true;
        }
        String g = gpu == null ? "" : gpu.toLowerCase(Locale.ROOT);
        return !(!g.contains("mali-t8") && !g.contains("mali-t7") && !g.contains("mali-g31") && !g.contains("mali-g51") && !g.contains("adreno (tm) 3") && !g.contains("powervr ge8") && !g.contains("mali-4") && !g.contains("mali-3") && !g.contains("videocore iv"));
    }

    public static String getSavedGpu(Context context) {
        if (context == null) {
            return "";
        }
        try {
            return context.getApplicationContext().getSharedPreferences("dorravio", 0).getString("fractals.gpu", "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static boolean canRunFractals(Context context) {
        // Each probe has its own try, so one failing leaves its flag false and the others still
        // count; the result is supportsFractals' verdict, true for limited devices.
        if (context == null) {
            return false;
        }
        boolean pref = false;
        boolean lowRam = false;
        try {
            pref = context.getApplicationContext().getSharedPreferences("dorravio", 0).getBoolean("fractals.prefer_light", false);
        } catch (Throwable ignored) {}
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                lowRam = am.isLowRamDevice();
            }
        } catch (Throwable ignored) {}
        String gpu = getSavedGpu(context);
        long ram = readTotalMemory(context);
        return supportsFractals(ram, gpu, pref, lowRam);
    }

    public final void updateSurfaceSize() {
        // setFixedSize and the size fields are touched only on the main thread; other threads hand
        // off through mainHandler.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.mainHandler.post(new FrameCallbackRunner(this, 0));
            return;
        }
        int quality = this.renderer.quality;
        int w = getWidth();
        int h = getHeight();
        boolean smallScreen = this.isSmallScreen;
        // Before layout the size is taken as 1920x1080. Example: 1920x1080 at quality 2 gives
        // target height 720 and width round(720/1080*1920) = 1280, so the buffer becomes 1280x720
        // and is scaled to fill the view.
        if (w <= 0) {
            w = 1920;
        }
        if (h <= 0) {
            h = 1080;
        }
        int[] size = new int[2];
        int targetH = clampRenderHeight(quality, h, smallScreen);
        size[0] = Math.max(1, Math.round((float) targetH / (float) h * (float) w));
        size[1] = targetH;
        // Skips setFixedSize when the size is unchanged, since this runs on every size change and
        // attach.
        if (size[0] == this.viewWidth && size[1] == this.viewHeight) {
            return;
        }
        this.viewWidth = size[0];
        this.viewHeight = size[1];
        if (getHeight() <= 0) {
            clampRenderHeight(this.renderer.quality, 1080, false);
        }
        getHolder().setFixedSize(size[0], size[1]);
    }

    public static int pickFpsTarget(long totalRam, String gpu) {
        // 24 on low memory or a listed GPU, otherwise 30.
        if (isLowMemory(totalRam)) {
            return 24;
        }
        String g = gpu == null ? "" : gpu.toLowerCase(Locale.ROOT);
        if (g.contains("mali-t8") || g.contains("mali-t7") || g.contains("mali-g31") || g.contains("mali-g51") || g.contains("adreno (tm) 3") || g.contains("powervr ge8")) {
            return 24;
        }
        return 30;
    }

    public static boolean isHighQualityLevel(int quality) {
        return quality >= 4;
    }

    public static int pickFloatPrecision(long totalRam, String gpu, boolean lowPowerGpu, boolean hasFp16) {
        // Returns 4 when hasFp16 is set or the device looks limited by flag, GPU name or memory,
        // and 1 for all other devices.
        if (hasFp16) {
            return 4;
        }
        String g = gpu == null ? "" : gpu.toLowerCase(Locale.ROOT);
        if (!lowPowerGpu && !g.contains("mali-4") && !g.contains("mali-3") && !g.contains("videocore iv") && !isLowMemory(totalRam) && !g.contains("mali-t8") && !g.contains("mali-t7") && !g.contains("mali-g31") && !g.contains("mali-g51") && !g.contains("adreno (tm) 3") && !g.contains("powervr ge8")) {
            return 1;
        }
        return 4;
    }

    public static int chooseQuality(int gpuTier, long totalRam, int glVersion, int floatPrecision, boolean lowRamFlag) {
        // Returns 1 only when the GPU tier is below 3 with the low-RAM flag set, or when totalRam
        // is below 2000 with glVersion below 3 and floatPrecision below 3; every other input gives
        // 2. E.g. tier 4 without the flag, 1500, GL 2 and precision 1 gives 1.
        boolean modest = gpuTier < 3 && lowRamFlag;
        if (modest || totalRam < 2000L) {
            if ((gpuTier >= 3 || !lowRamFlag) && glVersion >= 3) {
                return 2;
            } else if ((lowRamFlag && gpuTier < 3) || floatPrecision < 3) {
                return 1;
            } else {
                return 2;
            }
        }
        return 2;
    }

    public static int clampRenderHeight(int quality, int requestedHeight, boolean smallScreen) {
        // Non-positive heights become 1080 and all are capped at 1080; small screens and qualities
        // above 1 are capped at 720, e.g. 2160 gives 1080 at quality 1 and 720 at quality 2, while
        // 600 stays 600.
        int h = requestedHeight <= 0 ? 1080 : requestedHeight;
        int maxH = Math.min(h, 1080);
        if (smallScreen) {
            return Math.max(1, Math.min(maxH, 720));
        }
        if (quality <= 1) {
            return Math.max(1, maxH);
        }
        return Math.max(1, Math.min(maxH, 720));
    }

    @Override // android.opengl.GLSurfaceView, android.view.SurfaceView, android.view.View
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateSurfaceSize();
        // The isAnimating guard keeps attach and resume from registering the frame callback twice;
        // the timing counters restart so measurement begins from now.
        if (!this.isAnimating) {
            this.isAnimating = true;
            this.startTime = SystemClock.elapsedRealtime();
            this.frameIndex = 0;
            this.lastFrameTime = 0L;
            this.fpsWindowStart = 0L;
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            Choreographer.getInstance().postFrameCallback(this.frameCallback);
        }
    }

    @Override // android.opengl.GLSurfaceView, android.view.SurfaceView, android.view.View
    public final void onDetachedFromWindow() {
        stopRendering();
        super.onDetachedFromWindow();
    }

    @Override // android.opengl.GLSurfaceView
    public final void onPause() {
        stopRendering();
        super.onPause();
    }

    @Override // android.opengl.GLSurfaceView
    public final void onResume() {
        super.onResume();
        if (!this.isAnimating) {
            this.isAnimating = true;
            this.startTime = SystemClock.elapsedRealtime();
            this.frameIndex = 0;
            this.lastFrameTime = 0L;
            this.fpsWindowStart = 0L;
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            Choreographer.getInstance().postFrameCallback(this.frameCallback);
        }
    }

    @Override // android.view.View
    public final void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        updateSurfaceSize();
    }

    public final void stopRendering() {
        // isAnimating is cleared at once on any thread; removal goes to the main thread because
        // Choreographer.getInstance returns the calling thread's own Choreographer.
        this.isAnimating = false;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.mainHandler.post(new FrameCallbackRunner(this, 1));
        } else {
            Choreographer.getInstance().removeFrameCallback(this.frameCallback);
        }
    }

    public final void switchToLightMode(String reason) {
        // Runs once per view; the saved prefer_light flag makes later constructions and
        // canRunFractals take the light path too.
        if (this.fallbackApplied) {
            return;
        }
        this.fallbackApplied = true;
        this.preferLight = true;
        try {
            getContext().getApplicationContext().getSharedPreferences("dorravio", 0).edit().putBoolean("fractals.prefer_light", true).apply();
        } catch (Throwable ignored) {}
        stopRendering();
        this.mainHandler.post(new TaskRunnable2(this, reason, 8));
    }

    public static int rgbToColor(float r, float g, float b) {
        // Each channel is scaled, rounded and clamped, e.g. (1.2, 0.5, -0.1) gives 255, 128 and 0.
        int ri = Math.max(0, Math.min(255, Math.round(r * 255.0f)));
        int gi = Math.max(0, Math.min(255, Math.round(g * 255.0f)));
        int bi = Math.max(0, Math.min(255, Math.round(b * 255.0f)));
        return 0xFF000000 | (ri << 16) | (gi << 8) | bi;
    }

    public static float linearize(float c) {
        // Standard sRGB-to-linear conversion, the first step of relative luminance below.
        if (c <= 0.04045f) {
            return c / 12.92f;
        }
        return (float) Math.pow((c + 0.055d) / 1.055d, 2.4d);
    }

    public static float relativeLuminance(int color) {
        float r = ((float) ((color >> 16) & 255)) / 255.0f;
        float g = ((float) ((color >> 8) & 255)) / 255.0f;
        float b = ((float) (color & 255)) / 255.0f;
        return (0.2126f * linearize(r)) + (0.7152f * linearize(g)) + (0.0722f * linearize(b));
    }

    public static float contrastRatio(int color1, int color2) {
        float l1 = relativeLuminance(color1);
        float l2 = relativeLuminance(color2);
        float lighter = Math.max(l1, l2);
        float darker = Math.min(l1, l2);
        // Ratio runs from 1 (equal luminance) to 21 (black against white: 1.05 / 0.05).
        return (lighter + 0.05f) / (darker + 0.05f);
    }

    public static int blendColor(int color, int target) {
        int cr = (color >> 16) & 255;
        int cg = (color >> 8) & 255;
        int cb = color & 255;
        int tr = (target >> 16) & 255;
        int tg = (target >> 8) & 255;
        int tb = target & 255;
        // Moves each channel 12% of the way toward target and forces full alpha, e.g. 100 toward
        // 255 gives round(118.6) = 119.
        int blend = 0xFF000000 | (Math.round(cr + ((tr - cr) * 0.12f)) << 16) | (Math.round(cg + ((tg - cg) * 0.12f)) << 8) | Math.round(cb + ((tb - cb) * 0.12f));
        return blend;
    }

    public static int ensureContrast(int color, int background) {
        // Keeps the colour if it already reaches 4.5:1; otherwise it steps toward white (-1) and
        // black (-16777216) side by side for up to 16 rounds, returning the first to pass (lighter
        // checked first), and falls back to whichever ends with the higher ratio.
        if (contrastRatio(color, background) >= 4.5f) {
            return color;
        }
        int lighter = blendColor(color, -1);
        int darker = blendColor(color, -16777216);
        for (int i = 0; i < 16; i++) {
            if (contrastRatio(lighter, background) >= 4.5f) {
                return lighter;
            }
            if (contrastRatio(darker, background) >= 4.5f) {
                return darker;
            }
            lighter = blendColor(lighter, -1);
            darker = blendColor(darker, -16777216);
        }
        return contrastRatio(lighter, background) >= contrastRatio(darker, background) ? lighter : darker;
    }

    public static double[] findZoomPoint(Random rng, int minSteps, int maxSteps) {
        double x = -0.743643887d;
        double y = 0.131825904d;
        int bestSteps = 0;
        // Up to 6000 random tries: one in five takes a point on the circle of radius 0.25 around
        // -1, the rest a point on the main cardioid's edge, each shifted by a random offset within
        // a box 0.002 to 0.062 wide.
        for (int i = 0; i < 6000; i++) {
            double qx;
            double qy;
            double angle = rng.nextDouble() * 2.0d * 3.141592653589793d;
            if (rng.nextInt(5) == 0) {
                qx = -1.0d + (0.25d * Math.cos(angle));
                qy = 0.25d * Math.sin(angle);
            } else {
                qx = (0.5d * Math.cos(angle)) - (0.25d * Math.cos(2.0d * angle));
                qy = (0.5d * Math.sin(angle)) - (0.25d * Math.sin(2.0d * angle));
            }
            double zoom = 0.002d + (rng.nextDouble() * 0.06d * rng.nextDouble());
            double candX = qx + ((rng.nextDouble() - 0.5d) * zoom);
            double candY = qy + ((rng.nextDouble() - 0.5d) * zoom);
            double zx = 0.0d;
            double zy = 0.0d;
            int steps = 0;
            // Iterates z = z² + c from zero, counting steps that stay within radius 4 (squared
            // modulus 16); reaching maxSteps means the point is treated as inside the set and
            // never chosen.
            while (true) {
                if (steps >= maxSteps) {
                    steps = maxSteps;
                    break;
                }
                double nx = ((zx * zx) - (zy * zy)) + candX;
                zy = (zx * 2.0d * zy) + candY;
                if ((zy * zy) + (nx * nx) > 16.0d) {
                    break;
                }
                steps++;
                zx = nx;
            }
            // The first candidate that escapes after at least minSteps is returned; otherwise the
            // slowest escaper seen wins, and if none escaped the fixed starting coordinates are
            // returned.
            if (steps >= minSteps && steps < maxSteps) return new double[]{candX, candY};
            if (steps < maxSteps && steps > bestSteps) {
                bestSteps = steps;
                x = candX;
                y = candY;
            }
        }
        return new double[]{x, y};
    }

    public static String buildShaderHeader(int singleSceneType, int loopCap, boolean lowPrecision) {
        StringBuilder sb = new StringBuilder();
        if (lowPrecision) {
            sb.append("precision mediump float;\n");
            sb.append("#define LOWP 1\n");
        } else {
            sb.append("precision highp float;\n");
        }
        sb.append("#define MAXIT ").append(loopCap).append('\n');
        // singleSceneType is a bitmask over FRACTAL_TYPES, e.g. 5 (binary 101) adds ONLY, S0 and
        // S2, while 0 adds no scene defines.
        if (singleSceneType != 0) {
            sb.append("#define ONLY 1\n");
            for (int i = 0; i < FRACTAL_TYPES.length; i++) {
                if ((singleSceneType & (1 << i)) != 0) {
                    sb.append("#define S").append(i).append(" 1\n");
                }
            }
        }
        return sb.toString();
    }

    public final void shiftFractal(int direction) {
        // Falls back to the renderer's scene while currentIndex is still -1.
        int start = this.currentIndex >= 0 ? this.currentIndex : this.renderer.currentScene;
        int count = FRACTAL_TYPES.length;
        // Adding count once keeps the sum non-negative for steps down to -count, e.g. from 0 with
        // -1 gives 4.
        int next = ((start + direction) + count) % count;
        if (this.renderer.lowPrecision) {
            // In low precision the first two types are skipped, e.g. from 2 with -1 the walk goes
            // 1, then 0, then lands on 4.
            while (next == 0 || next == 1) {
                next = ((next + direction) + count) % count;
            }
        }
        this.currentIndex = next;
        // Flags that a scene switch is wanted; the new index itself travels through currentIndex.
        this.renderer.switchRequested = true;
    }
}
