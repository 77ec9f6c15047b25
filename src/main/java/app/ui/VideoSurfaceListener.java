/*
 * Plays a muted background video on a TextureView's surface. When the surface appears, a
 * MediaPlayer is built, stored on MainActivity.mediaPlayer and prepared asynchronously. The player
 * is released when the surface is destroyed or setup throws. Each new frame feeds a stutter check
 * kept in a shared BackoffState, whose fields serve here as timers and a frame counter. A detected
 * stutter records a preference flag and stops looping on the current player.
 */
package app.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;

import com.dorravio.home.MainActivity;

import java.io.File;

/** Plays a muted video on a TextureView. If frames arrive at under half the
 *  expected rate, the loop is flagged as stuttering and looping is turned off. */
public final class VideoSurfaceListener implements TextureView.SurfaceTextureListener {
    public final File videoFile;
    public final boolean looping;
    public final MainActivity activity;
    /**
     * Here firstFailureTime marks the first frame seen, lastFailureTime the window start,
     * retryCount the frames in the window, maxRetries the expected frames per second, and
     * exhausted ends monitoring; negative times mean not yet set.
     */
    public final BackoffState stutterMonitor;


    public VideoSurfaceListener(MainActivity activity, File videoFile, boolean looping, BackoffState stutterMonitor) { this.activity = activity; this.videoFile = videoFile; this.looping = looping; this.stutterMonitor = stutterMonitor; }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        MainActivity activity = this.activity;
        try {
            MediaPlayer mp = new MediaPlayer();
            // Stored before setup so that releasePlayer, in the catch or on surface destroy, can
            // find it.
            activity.mediaPlayer = mp;
            mp.setSurface(new Surface(st));
            mp.setDataSource(videoFile.getAbsolutePath());
            mp.setVolume(0f, 0f);
            mp.setLooping(looping);
            mp.setOnCompletionListener(new PlaybackCompletionListener(1, this));
            mp.setOnErrorListener(new PlaybackErrorHandler(this));
            mp.setOnPreparedListener(new PreparedStartListener());
            // Prepare asynchronously; the prepared listener starts playback.
            mp.prepareAsync();
        } catch (Throwable t) { int columnCount = MainActivity.columnCount; activity.releasePlayer(); }
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) { }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        activity.releasePlayer();
        // Returning true lets the view release the SurfaceTexture once the player is gone.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture st) {
        MainActivity activity = this.activity;
        boolean stutter = false;
        {
            long now = SystemClock.elapsedRealtime();
            BackoffState m = stutterMonitor;
            if (!m.exhausted) {
                // Skip the first 3 s of frames, then count frames per 10 s window.
                if (m.firstFailureTime < 0) m.firstFailureTime = now;
                if (now - m.firstFailureTime >= 3000) {
                    if (m.lastFailureTime < 0) {
                        m.lastFailureTime = now;
                        m.retryCount = 0;
                    }
                    int frames = ++m.retryCount;
                    long bucket = now - m.lastFailureTime;
                    // e.g. with maxRetries 30, a 10 s window expects 300 frames; 149 counts as
                    // stutter and 150 does not.
                    if (bucket >= 10000) {
                        // Window done: fewer than half the expected frames means stutter.
                        stutter = frames < bucket / 1000.0 * m.maxRetries * 0.5;
                        // Restart the window.
                        m.lastFailureTime = now;
                        m.retryCount = 0;
                        // exhausted is never cleared here, so after one stutter monitoring stops
                        // for good.
                        if (stutter) m.exhausted = true;
                    }
                }
            }
        }
        if (stutter) {
            // The flag persists across restarts; a failed write is ignored so the frame callback
            // never throws.
            try { activity.getSharedPreferences("dorravio", Context.MODE_PRIVATE)
                    .edit().putBoolean("wallpaper.loopStutter", true).apply(); } catch (RuntimeException ignored) {}
            MediaPlayer mp = activity.mediaPlayer;
            // Only looping is turned off; the current pass plays to its end.
            if (mp != null) { try { mp.setLooping(false); } catch (Throwable ignored) {} }
        }
    }
}
