/*
 * Runs a cast launch in one step: it closes the screen held in CastIntents.activityRef, records
 * the cast URL and title only when launched from the play button, starts the intent, and reports
 * the outcome through LinkService.sendLocation.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import app.web.CastRequest;

import java.lang.ref.WeakReference;

public final class LaunchIntentTask implements Runnable {
    public final boolean fromPlayButton;
    public final CastRequest source;
    public final Context context;
    public final Intent intent;

    public LaunchIntentTask(boolean fromPlayButton, CastRequest source, Context context, Intent intent) {
        this.fromPlayButton = fromPlayButton;
        this.source = source;
        this.context = context;
        this.intent = intent;
    }

    @Override public final void run() {
        boolean           fromPlayButton = this.fromPlayButton;
        CastRequest    source   = this.source;
        Context   context      = this.context;
        Intent            intent        = this.intent;
        // Close the screen that is still showing before launching.
        ResultCallback screen  = (ResultCallback) CastIntents.activityRef.get();
        // The reference is cleared before onDone runs, so a later task finds no screen to close.
        CastIntents.activityRef = new WeakReference<>(null);
        if (screen != null) screen.onDone();
        CastIntents.lastCastUrl   = fromPlayButton ? source.id : null;
        CastIntents.lastCastTitle = fromPlayButton ? source.player : null;
        try {
            context.startActivity(intent);
            if (fromPlayButton)
                LinkService.sendLocation(source.id, "playing", -1.0, -1.0, null);
        } catch (RuntimeException _ex) {
            // source is read here even when fromPlayButton is false, so it must be non-null
            // whenever the launch can fail.
            LinkService.sendLocation(source.id, "error", -1.0, -1.0, "cannot open " + source.player);
        }
    }
}
