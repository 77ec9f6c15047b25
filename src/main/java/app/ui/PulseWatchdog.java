/*
 * Runs one of three jobs for a SaverController, picked by mode. The first is a self-rescheduling
 * monitor that logs this process's CPU use and free memory every two seconds. The second is a
 * timeout check that switches to native drawing when nothing has been drawn, and the third is a
 * frame capture. The monitor keeps its previous readings in the controller, so each run measures
 * the interval since the last one.
 */
package app.ui;

import android.content.Context;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

public final class PulseWatchdog implements Runnable {
    public final int mode;
    public final SaverController owner;

    public PulseWatchdog(SaverController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: { // periodic CPU/memory log
            SaverController mon = owner;
            if (mon.destroyed) return;
            try {
                // lastCheckMs holds the previous CPU tick count and idleMs holds the previous
                // elapsedRealtime.
                long ticks = SaverController.readCpuTicks(), wallMs = SystemClock.elapsedRealtime();
                // Nothing is logged on the first run, while idleMs is still 0, or when ticks went
                // backwards. wallMs > idleMs keeps the divisor above zero.
                if (mon.idleMs > 0 && ticks >= mon.lastCheckMs && wallMs > mon.idleMs) {
                    long hz = 100; try { hz = Os.sysconf(OsConstants._SC_CLK_TCK); } catch (Throwable ignored) {}
                    if (hz <= 0) hz = 100;
                    // Tick delta divided by elapsed seconds times ticks per second, as a
                    // percentage. For example, 100 ticks over 2 s at 100 Hz gives 100*100/(2*100)
                    // = 50% of one core.
                    double cores = (ticks - mon.lastCheckMs) * 100.0 / (((wallMs - mon.idleMs) / 1000.0) * hz);
                    android.app.ActivityManager am = (android.app.ActivityManager) mon.context.getSystemService(Context.ACTIVITY_SERVICE);
                    android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
                    if (am != null) am.getMemoryInfo(mi);
                    Log.i("OmarchyPulse", String.format(java.util.Locale.US, "cpu=%.1f%% of one core (this process) availMem=%dMB web=%s",
                            cores, mi.availMem / (1024 * 1024), mon.webView != null ? mon.webView.getWidth() + "x" + mon.webView.getHeight() : "?"));
                }
                // Readings are stored even when nothing was logged, so the next run has a
                // baseline.
                mon.lastCheckMs = ticks; mon.idleMs = wallMs;
            } catch (Throwable ignored) {}
            if (!mon.destroyed) {
                // The task reposts itself only while the controller is not destroyed, which ends
                // the loop.
                mon.handler.postDelayed(mon.tickTask, 2000);
            }
            break;
        }
        case 1: { // nothing drawn within the timeout
            SaverController mon = owner;
            // Skipped once the controller is stopped, so a late timeout does not switch an ended
            // session.
            if (!mon.stopped) mon.switchToNative("nessun disegno entro " + mon.timeoutMs + " ms");
            break;
        }
        default: {
            owner.captureFrame(3);
            break;
        }
        }
    }
}
