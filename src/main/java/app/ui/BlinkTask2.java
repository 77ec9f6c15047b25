package app.ui;

import android.view.View;

import com.dorravio.home.LiveActivity;

 public final class BlinkTask2 implements Runnable {
		public BlinkTask2(LiveActivity activity) {this.activity=activity;}
		public final LiveActivity activity;
		public boolean blinkOn;
		@Override public final void run() {
			// Flips on every tick, so one full on/off cycle takes 1.4 s.
			blinkOn = !blinkOn;
			// Pulse the mode badge, and the banner when it is shown.
			activity.modeBadge.setAlpha(blinkOn ? 1.0f : 0.55f);
			if (activity.breakingBanner.getVisibility() == View.VISIBLE) {
				activity.breakingBanner.setAlpha(blinkOn ? 1.0f : 0.82f);
			}
			// The play label blinks only during a paused, unfinished replay.
			activity.playLabel.setAlpha(
					(activity.replay && activity.paused && !activity.finished && !blinkOn) ? 0.3f : 1.0f);
			// Always reposts itself, so it runs until it is removed from the handler.
			activity.handler.postDelayed(this, 700);
		}
	}
