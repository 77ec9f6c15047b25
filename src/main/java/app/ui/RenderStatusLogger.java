package app.ui;

import android.os.SystemClock;
import android.util.Log;

import com.dorravio.home.RadioActivity;
import com.dorravio.home.RadioPlayer;

/** Logs the renderer quality tier, GPU, RAM and time to first frame. */
public final class RenderStatusLogger implements Runnable {
    /**
     * Skipped when the activity is finishing or has no fractal view, because the message reads the
     * fractal view's quality settings.
     */
    public final RadioActivity activity;
    public final boolean dynamicQuality;
    public final boolean gpuAbTest;

    public RenderStatusLogger(RadioActivity activity, boolean dynamicQuality, boolean gpuAbTest) {
        this.activity = activity;
        this.dynamicQuality = dynamicQuality;
        this.gpuAbTest = gpuAbTest;
    }

    @Override public final void run() {
        RadioActivity activity = this.activity;
        if (activity.isFinishing() || activity.fractalView == null) return;
        String gpu = FractalView.getSavedGpu(activity);
        // Adds "/beauty720" only if dynamic quality is on and either the A/B flag is set or
        // animation is allowed, the case that pins the demo settings. RAM is bytes divided by
        // 1048576. ttf is the time since startTime.
        Log.i("Radiomarchy", "start renderer=live/"
            + FractalView.QUALITY_PRESETS[activity.fractalView.renderer.quality].name
            + ((dynamicQuality && (gpuAbTest || RadioPlayer.shouldAnimate(activity))) ? "/beauty720" : "")
            + " gpu=" + ((gpu == null || gpu.isEmpty()) ? "-" : gpu)
            + " ram=" + (FractalView.readTotalMemory(activity) / (1024 * 1024)) + "MB"
            + " ttf=" + (SystemClock.elapsedRealtime() - activity.startTime) + "ms");
    }
}
