/*
 * Reacts to focus changes on items of several screens, dispatching on the action code fixed at
 * construction to the owner for the item at position pos. Depending on the code, it selects an
 * agent page, restyles and selects a source tab, shows and places a hint label over a home item,
 * or switches the radio pane.
 */
package app.ui;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorravio.home.AgentPageActivity;
import com.dorravio.home.CinemarchyActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.R;
import com.dorravio.home.RadioActivity;
import com.dorravio.home.RadioPlayer;

// listener di focus condiviso: action sceglie la schermata che lo usa
public final class FocusChangeHandler implements View.OnFocusChangeListener {
	/**
	 * action sets the owner type: 0 AgentPageActivity, 1 CinemarchyActivity, 2 HomeView,
	 * anything else RadioActivity. A mismatched owner throws ClassCastException.
	 */
	public final int action;
	public final KeyEvent.Callback owner;
	public final int pos;

	public FocusChangeHandler(KeyEvent.Callback owner, int pos, int action) {
		this.action = action;
		this.owner = owner;
		this.pos = pos;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		switch (action) {
			case 0:
				// Only gaining focus selects the page, and losing focus does nothing.
				if (hasFocus) ((AgentPageActivity) owner).selectPage(pos, false);
				break;
			case 1:
				CinemarchyActivity cm = (CinemarchyActivity) owner;
				// The tab is restyled on both gain and loss of focus, and is marked as current
				// when pos equals the owner's sourceIndex.
				cm.styleSourceTab((TextView) v, pos == cm.sourceIndex, hasFocus, CinemarchyActivity.sourceLabels[pos]);
				// Selection runs only when the focused tab is not already the current source, so
				// moving back onto it does not reselect it.
				if (hasFocus && pos != cm.sourceIndex) cm.selectSource(pos, false);
				break;
			case 2:
				HomeView ac = (HomeView) owner;
				TextView t = ac.hintLabel;
				// Losing focus is mapped to a null view so that it falls into the branch that
				// hides the hint.
				v = hasFocus ? v : null;
				if (v == null) {
					t.setVisibility(View.GONE);
				} else {
					MainActivity main = ac.callback.activity;
					main.updateNetworkLabel();
					Context ctx = ac.activity;
					// Labels are indexed by pos, so pos must lie in 0..7 or the lookup below
					// throws. Entry 3 is the network hint text, which updateNetworkLabel refreshes
					// just before.
					String[] ls = new String[] {"cinemarchy", "radiomarchy", "arcade", main.hintView.getText().toString(), "bluetooth", ctx.getString(R.string.header_volume), ctx.getString(R.string.header_inputs), ctx.getString(R.string.header_game_controller)};
					if (pos == 1 && RadioPlayer.instance != null && RadioPlayer.instance.getCurrentStation() != null) ls[1] += " · " + RadioPlayer.instance.getCurrentStation().title;
					if (pos == 5) {
						AudioManager am = ctx.getSystemService(AudioManager.class);
						// The music volume becomes a rounded percentage, for example 7 of a
						// maximum of 15 gives 46.67, shown as 47%. Math.max keeps the divisor at
						// least 1.
						if (am != null) ls[5] += " " + Math.round(am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100.0f / Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC))) + "%";
					}
					t.setText(ls[pos]);
					t.setVisibility(View.VISIBLE);
					// The label is measured without bounds so its width is known before the margin
					// is computed.
					t.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					// etichetta centrata sulla voce focalizzata, tenuta dentro i margini
					int[] p = new int[2], o = new int[2];
					v.getLocationInWindow(p);
					ac.getLocationInWindow(o);
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)t.getLayoutParams();
					lp.topMargin = ac.dp(56.0f);
					int minL = ac.dp(32.0f), maxL = ac.getWidth() - ac.dp(32.0f) - t.getMeasuredWidth();
					// Centres the label on the item, for example an item at x 100 relative to the
					// view, 200 wide, and a label 80 wide give 100 + 100 - 40 = 160. The result is
					// then clamped to between 32dp and the width minus 32dp minus the label. If
					// that upper bound falls below 32dp, the outer max keeps 32dp.
					lp.leftMargin = Math.max(minL, Math.min(maxL, p[0] - o[0] + v.getWidth() / 2 - t.getMeasuredWidth() / 2));
					t.setLayoutParams(lp);
				}
				break;
			default:
				RadioActivity RA = (RadioActivity) owner;
				RA.styleTabs();
				// Tab 3 never switches the pane. When the pane changes, styleTabs runs again so
				// that the new pane is drawn as selected before the list is rebuilt.
				if (hasFocus && pos != 3 && pos != RA.pane) {
					RA.pane = pos;
					RA.styleTabs();
					RA.rebuildList(false);
				}
		}
	}

	public FocusChangeHandler(CinemarchyActivity owner, int pos, String[] labels) {
		this.action = 1;
		this.owner = owner;
		this.pos = pos;
	}
}
