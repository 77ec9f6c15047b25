package app.ui;

import android.content.Context;
import android.content.Intent;

import com.dorravio.home.Watchdog$RevertService;

/**
 * Uncaught-exception handler that records each crash and, once three or more have been
 * counted, starts {@link Watchdog$RevertService}; the exception then goes on to the
 * previous handler.
 */
public final class CrashWatchdogHandler implements Thread.UncaughtExceptionHandler {
    /** Set by MainActivity, under this class's lock, once the handler is the default one. */
    public static boolean installed;

    public final Context context;

    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashWatchdogHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override public final void uncaughtException(Thread thread, Throwable throwable) {
        Context context = this.context;
        try {
            // Each crash is recorded first; the count returned decides whether the revert service
            // starts.
            int                 crashes  = RemotePaneUtils.recordCrash(context, System.currentTimeMillis());
            if (crashes >= 3)
                context.startService(new Intent(context, Watchdog$RevertService.class));
        } catch (Throwable _ex) { /* must not keep the previous handler from running */ }
        // With no previous handler, the exception goes no further.
        if (defaultHandler != null)
            defaultHandler.uncaughtException(thread, throwable);
    }
}
