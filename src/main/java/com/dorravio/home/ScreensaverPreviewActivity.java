/*
 * Shows a full-screen preview of the screensaver, driven by a SaverController. onCreate builds the
 * controller and applies optional intent extras before it sets the content view. onResume starts
 * the controller, and onPause destroys it and finishes the activity, so leaving the screen ends
 * the preview. dispatchKeyEvent takes every key. Mute keys hide a visible overlay, and any other
 * key closes the preview.
 */
package com.dorravio.home;

import app.config.ActionRunnable;

import app.ui.AquariumView;
import app.ui.SaverController;
import app.ui.TvSettings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

public class ScreensaverPreviewActivity extends Activity {

    public SaverController ss;

    @Override
    public final void attachBaseContext(Context newBase) {
        // Resources resolve through the context returned by TvSettings.localizedContext.
        super.attachBaseContext(TvSettings.localizedContext(newBase));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ss = new SaverController(this);
        ss.window = getWindow();
        ss.pendingTask = new ActionRunnable(16, this);

        if (getIntent() != null) {
            String effect = getIntent().getStringExtra("dorravio.effect");
            String mode = getIntent().getStringExtra("dorravio.mode");
            // Each extra overrides the controller's value only when it is present.
            if (effect != null) ss.lastMessage = effect;
            if (mode != null) ss.requestedMode = mode;
            // The software layer is applied only if the controller already has a webView at this
            // point.
            if (getIntent().getBooleanExtra("dorravio.swlayer", false) && ss.webView != null) {
                ss.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            long timeoutMs = getIntent().getLongExtra("dorravio.timeout", 0);
            // A timeout is accepted only between 1000 and 60000 ms inclusive: 30000 is applied,
            // while 0 or 500 keeps the controller's own value.
            if (timeoutMs >= 1000 && timeoutMs <= 60_000) ss.timeoutMs = timeoutMs;
        }
        setContentView(ss.container);
    }

    @Override
    public final void onResume() {
        super.onResume();
        ss.start();
    }

    @Override
    public final void onPause() {
        // The controller is torn down before super, then the activity finishes with no transition
        // animation.
        ss.destroy();
        super.onPause();
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // onPause always calls finish, so this path normally runs and ends the whole process.
        if (isFinishing()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled, and only while the activity is not finishing;
        // returning true for every event keeps all keys, up events included, from default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && !isFinishing()) {
            int keyCode = event.getKeyCode();
            boolean dismiss = keyCode == KeyEvent.KEYCODE_M
                    || keyCode == KeyEvent.KEYCODE_MUTE
                    || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE;
            AquariumView clock = ss != null ? ss.clockOverlay : null;
            AquariumView secondary = ss != null ? ss.nativeClock : null;
            /* Mute keys close a visible overlay first; any other key leaves the preview. */
            if (dismiss && clock != null && clock.getVisibility() == View.VISIBLE) {
                clock.pause();
                clock.setVisibility(View.GONE);
            } else if (dismiss && secondary != null && secondary.getVisibility() == View.VISIBLE) {
                secondary.pause();
                secondary.setVisibility(View.GONE);
            } else {
                finish();
                overridePendingTransition(0, 0);
            }
        }
        return true;
    }
}
