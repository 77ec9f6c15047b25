/*
 * A Runnable that drives two self-rescheduling loops on the activity's handler: action 0 reports
 * "playing" every 10 s and any other action refreshes the display every second.
 */
package app.ui;

import android.view.View;

import com.dorravio.home.CastPlayerActivity;

import player.PlaybackEngine;

public final class CastProgressTask implements Runnable {
	 public final int action;
	 public final CastPlayerActivity activity;
	 public CastProgressTask(CastPlayerActivity activity, int action) {this.action=action; this.activity=activity;}
	 @Override
	 public final void run() {
		 switch(action)
		 {
			 case 0:
				 // Report "playing" every 10 s while playback runs.
				 CastPlayerActivity activity = this.activity;
				PlaybackEngine p = activity.player;
				 // The loop ends as soon as playback stops or the player is null, and nothing here
				 // restarts it; the task must be posted again.
				 if (p != null && p.isPlaying()) {
					 activity.reportStatus("playing", true);
					 activity.handler.postDelayed(this, 10_000);
				 }
				 break;
			default:

                // Refresh once a second while the controls are visible.
                activity = this.activity;
                CastPlayerActivity.refreshDisplay(activity);
                // refreshDisplay still runs once when the player is null or the controls are
                // hidden; only the reposting depends on those checks.
                if (activity.player != null
                    && activity.controlsLayout.getVisibility() == View.VISIBLE) activity.handler.postDelayed(this, 1000);
                break;

		 }
	 }
	}
