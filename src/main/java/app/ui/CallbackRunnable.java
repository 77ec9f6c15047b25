/*
 * A Runnable whose action code picks one of three cast-player UI steps: action 0 hides the
 * controls during playback, action 1 shows a paused status on the help overlay, and any other code
 * resets the filter mode.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import com.dorravio.home.CastPlayerActivity;
import com.dorravio.home.R;

import player.PlaybackEngine;

public final class CallbackRunnable implements Runnable {

	 public final int action;
	 public final CastPlayerActivity activity;
	 public CallbackRunnable(CastPlayerActivity activity, int action) {this.action=action; this.activity=activity;}
	 @Override
	 public final void run() {
		 switch(action)
		 {
			 case 0: {
                // Hide the controls while playback is running.
                PlaybackEngine p = activity.player;
                // This step only hides the controls; a null player or paused playback leaves them
                // as they are.
                if (p != null && p.isPlaying()) activity.controlsLayout.setVisibility(View.GONE);
            }

				break;
			case 1:
				{
				PlaybackEngine p = activity.player;
				// While paused, show title, position, duration (when known) and the resume hint.

				boolean paused = p != null && !p.isPlaying();

				// Because paused is false for a null player, p is non-null inside this block; the
				// overlay is optional and the step is skipped without it.
				if (paused && activity.helpOverlay != null)
				{
					final double sec = p.getCurrentPosition() / 1000.0;
					// Positions are converted from milliseconds to seconds, e.g. 65000 ms becomes
					// 65.0; a non-positive duration becomes -1 and the " / total" part is left
					// out.
					final double dur = p.getDuration() > 0 ? p.getDuration() / 1000d : -1;
					final String flag = "\u2016 PAUSED \u00b7 " + (activity.title == null ? "" : activity.title) + " \u00b7 " + HomeUtils.formatDuration(sec)
						+ (dur > 0 ? (" / " + HomeUtils.formatDuration(dur)) : "")
						+ " \u00b7 OK to resume";
					activity.helpOverlay.setStatusOverride(flag);

					activity.helpOverlay.setVisibility(0);
					activity.helpOverlay.restart();
				}
			}
				break;
			default: {

                // Reset the filter mode to normal and tell the user.
                CastPlayerActivity.filterMode = "normal";
                activity.refreshFilterLabel();
                Toast.makeText(activity, R.string.cast_filter_off,
                        Toast.LENGTH_LONG).show();
            }
				break;
		 }
	 }
	}
