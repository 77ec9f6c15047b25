/*
 * Focus listener whose kind picks the behaviour. Kind 0 expects a LinearLayout station row: it
 * restyles the row and, on gaining focus, scrolls so the row sits a third of the viewport below
 * the top. Any other kind refreshes the activity's controls.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.dorravio.home.RadioActivity;

/** Styles station rows by focus and keeps the focused one in view; otherwise refreshes the controls. */
public final class RadioFocusListener implements View.OnFocusChangeListener {
	public final int kind;
	public final RadioActivity activity;

	public RadioFocusListener(RadioActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void onFocusChange(View view, boolean gainFocus) {
		switch (kind) {
			default: {
				activity.refreshControls();
				return;
			}
			case 0: {
				activity.styleRow((LinearLayout) view, gainFocus);
				if (gainFocus) {
					int[] location = new int[2];
					view.getLocationOnScreen(location);
					// E.g. row top 900 in a 600 px tall viewport scrolls to 700; rows near the top
					// clamp to 0.
					activity.scrollView.smoothScrollTo(0,
							Math.max(0, view.getTop() - activity.scrollView.getHeight() / 3));
				}
				return;
			}
		}
	}

}
