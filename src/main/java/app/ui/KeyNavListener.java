package app.ui;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import com.dorravio.home.R;

/**
 * Key handler. Mode 0 launches the pending intent when center/enter is released and hides on
 * any other released key; other modes consume D-pad up, and left/right on two specific views.
 */
public final class KeyNavListener implements View.OnKeyListener {
    public final int mode;

    public KeyNavListener(int mode) {
        this.mode = mode;
    }

    @Override public final boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
        switch (mode) {
            case 0:
                // Acts on key release. Presses are consumed too, so the focused view never sees
                // them.
                if (event.getAction() == android.view.KeyEvent.ACTION_UP
                        && (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == android.view.KeyEvent.KEYCODE_ENTER)) {
                    Intent fire      = LiveCornerOverlay.pendingIntent;
                    // The pending intent is cleared before it is started, so it can fire only
                    // once.
                    LiveCornerOverlay.pendingIntent = null;
                    LiveCornerOverlay.hide();
                    if (fire != null)
                        LiveCornerOverlay.startActivitySafely(fire);
                    LiveCornerOverlay.refresh();
                } else if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                    LiveCornerOverlay.hide();
                }
                return true;  // consume every key
            default:
                // Only key presses are consumed. Up is always blocked, and left or right only on
                // the views with those two ids, so focus cannot leave that way.
                return event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_DPAD_UP
                            || keyCode == KeyEvent.KEYCODE_DPAD_LEFT && v.getId() == R.id.btn_menu
                            || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && v.getId() == R.id.btn_settings);
        }
    }
}
