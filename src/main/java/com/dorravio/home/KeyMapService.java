/*
 * Intercepts every key event and remaps bound keys to apps, intents or app actions. Each key code
 * maps to four binding slots: slots 0 to 2 hold the actions for one to three taps and slot 3 holds
 * the long-press action. A binding only applies when the event comes from a known remote that has
 * that button. onKeyEvent, the two handler tasks and dispatchPressSequence all share the
 * pending-press fields on the main looper. resetPress returns those fields to idle and cancels any
 * queued task.
 */
package com.dorravio.home;

import app.ui.KeyValue;
import app.ui.RemoteButton;
import app.ui.RemotePaneUtils;
import app.ui.OmarchyUtils;
import app.ui.PlaylistBundle;
import app.ui.TvSettings;

import android.accessibilityservice.AccessibilityService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import java.util.List;

/**
 * Exposes an AccessibilityService that captures all the key events, to remap it
 * to different apps and paths.
 */
public class KeyMapService extends AccessibilityService {

    public static final int NONE = 0;

    // State
    // Android handler for scheduling tasks
    public final Handler handler = new Handler(Looper.getMainLooper());
    // Current state of the key being pressed
    public int pendingKeyCode = -1, pressCount; public boolean held, longPressed;
    // Long-press and multi-press asynchronous steps
    public final Runnable longPressTask = () -> {
                // Marking the press as long makes the next ACTION_UP end the press without also
                // firing a tap binding.
                longPressed = true;
                // The binding is read again from the cache by pendingKeyCode, so it reflects the
                // settings when the timeout fires rather than when the key went down.
                KeyValue[] keys = TvSettings.loadCached(this).keyBindings.get(pendingKeyCode);
                if (keys != null) executeBinding(keys[3]);
            },
            sequenceTask = () -> dispatchPressSequence();

    // Service lifecycle
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override
    public void onInterrupt() {
        resetPress();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        resetPress();
        return super.onUnbind(intent);
    }

    /**
     * Both callbacks are removed first, so a queued long-press or sequence task can't fire against
     * the cleared state.
     */
    public void resetPress() {
        handler.removeCallbacks(longPressTask);
        handler.removeCallbacks(sequenceTask);
        pendingKeyCode = -1;
        held = longPressed = false;
        pressCount = 0;
    }


    // Logic
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // A null result means the key has no binding and the event is passed through untouched.
        KeyValue[] keys = TvSettings.loadCached(this).keyBindings.get(keyCode);
        // Bindings only apply to a known remote that carries the pressed button
        if (keys != null) {
            InputDevice device = event.getDevice();
            boolean knownButton = false;
            if (device != null) {
                List profiles = OmarchyUtils.loadRemotes(this);
                PlaylistBundle profile = OmarchyUtils.findRemote(device.getVendorId(), device.getProductId(), profiles);
                if (profile != null) {
                    // Profile buttons are named as KeyEvent names keys without the "KEYCODE_"
                    // prefix ("DPAD_UP"), as the key bindings are; a button matches when its name
                    // gives the pressed key's code.
                    for (RemoteButton button : (List<RemoteButton>) profile.tags)
                        if (KeyEvent.keyCodeFromString("KEYCODE_" + button.key) == keyCode) { knownButton = true; break; }
                }
            }
            // Events from unknown devices, or from buttons missing in the remote's profile, fall
            // through to the system.
            if (!knownButton) keys = null;
        }
        // A HOME binding is dropped while crashes recur or the 'originale' option is on
        if (keyCode == KeyEvent.KEYCODE_HOME && keys != null) {
            List<?> recentCrashes = RemotePaneUtils.readRecentCrashes(this, System.currentTimeMillis());
            if (recentCrashes.size() >= 3
                    || getApplicationContext().getSharedPreferences("originale", MODE_PRIVATE).getBoolean("on", false))
                keys = null;
        }
        if (keys == null) {
            // If this key had a press in progress, it is dropped so its queued task can't act on a
            // key that is no longer bound.
            if (keyCode == pendingKeyCode)
                resetPress();
            // Returning false lets the system deliver the key normally.
            return false;
        }
        // Sequence detection logic
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            // Auto-repeat events are consumed but not counted, since holding a key is handled by
            // the long-press timer.
            if (event.getRepeatCount() > 0) return true;
            // A different key ends the previous key's sequence, so its taps are dispatched before
            // tracking starts over.
            if (pendingKeyCode >= 0 && pendingKeyCode != keyCode)
                dispatchPressSequence();
            handler.removeCallbacks(sequenceTask);
            pendingKeyCode = keyCode;
            held = true;
            longPressed = false;
            // The long-press timer is armed only when slot 3 has a binding, so a held key without
            // one counts as a plain tap.
            if (keys[3] != null)
                handler.postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
        } else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == pendingKeyCode) {
            held = false;
            handler.removeCallbacks(longPressTask);
            // Example with slots 0 and 1 bound: the first release gives pressCount 1, and slot 1
            // exists, so dispatch waits 350 ms. A second tap inside that window cancels the wait
            // on ACTION_DOWN. On release pressCount is 2 and slot 2 is empty, so dispatch runs at
            // once with count 2.
            if (longPressed) {
                resetPress();
            } else {
                // Debounce: wait for next tap when a binding for more presses exists
                if (++pressCount < 3 && hasMultiPress(keys, pressCount + 1))
                    handler.postDelayed(sequenceTask, 350);
                else
                    dispatchPressSequence();
            }
        }
        // Every event of a bound key is consumed, so the system never sees it.
        return true;
    }

    public void dispatchPressSequence() {
        handler.removeCallbacks(sequenceTask);
        KeyValue[] keys = TvSettings.loadCached(this).keyBindings.get(pendingKeyCode);
        // The count is saved before resetPress clears it.
        int count = pressCount;
        resetPress();
        if (keys == null || count <= 0) return;
        KeyValue action = null;
        // Falls back to the nearest lower bound count. For example, three taps with only slot 0
        // bound find slots 2 and 1 empty and run slot 0.
        for (int index = Math.min(count, 3); index >= 1; index--)
            if ((action = keys[index - 1]) != null) break;
        executeBinding(action);
    }

    /**
     * The callers keep from at 3 or below, so the index never goes past slot 2.
     */
    private boolean hasMultiPress(KeyValue[] keys, int from) {
        for (int idx = from; idx <= 3; idx++)
            if (keys[idx - 1] != null) return true;
        return false;
    }


    // Actions
    public void executeBinding(KeyValue binding) {
        if (binding == null) return;
        try {
            String value = binding.value;
            switch (binding.key) {
                case "app":
                    PackageManager pm = getPackageManager();
                    // The Leanback launch intent is preferred, and the regular launcher intent is
                    // the fallback.
                    Intent intent = pm.getLeanbackLaunchIntentForPackage(value);
                    if (intent == null)
                        intent = pm.getLaunchIntentForPackage(value);
                    // Throwing sends the missing app to the catch below, which reports it like any
                    // other failure.
                    if (intent == null)
                        throw new ActivityNotFoundException(value);
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "intent":
                    intent = Intent.parseUri(value, Intent.URI_INTENT_SCHEME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        // An intent URI with no matching activity is sent as a broadcast instead.
                        sendBroadcast(intent);
                    }
                    break;
                case "action":
                    // Named actions are carried out by MainActivity, which gets the name as an
                    // extra.
                    Intent action = new Intent(this, MainActivity.class)
                            .putExtra("com.dorravio.home.extra.ACTION", value)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(action);
                    break;
            }
        } catch (Exception ex) {
            // A malformed URI, a disabled app or a missing activity ends here:
            // logged for debug and surfaced to the user via a Toast
            Log.w("DorraVio", "key binding " + binding.key + " " + binding.value + " failed: " + ex);
            // The toast tells the user about the failure, while the log line above records which
            // binding failed.
            Toast.makeText(this, R.string.fmt_bind_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
