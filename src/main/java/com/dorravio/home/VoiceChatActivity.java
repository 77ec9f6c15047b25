/*
 * Base activity for the chat screens. It forwards activity results and permission results to
 * speechInput when one is set, and frees its recognizer in onDestroy. addChatButtons appends three
 * focusable text buttons to a bar, each with its own click listener and a focus listener.
 */
package com.dorravio.home;

import app.ui.FocusListener;
import app.ui.HomeUtils;
import app.ui.VoiceInput;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntFunction;

/**
 * The chat screens (AskActivity, CompanionChatActivity, GrokbotDirectActivity): their VoiceInput
 * gets the recognizer's result and the microphone permission, and is let go with the screen.
 */
public abstract class VoiceChatActivity extends Activity {

    // State
    public VoiceInput speechInput;

    // Logic
    /** The 🎤 ➤ ✕ buttons after the input: button i clicks through clicks.apply(i). */
    public final void addChatButtons(LinearLayout bar, int textColor, IntFunction<View.OnClickListener> clicks, int focusKind) {
        // The array order sets the index passed to clicks.apply: 0 for the microphone, 1 for send
        // and 2 for close.
        String[] labels = {"🎤", "➤", "✕"};
        // The padding is converted from dp once and shared by all three buttons.
        int padH = HomeUtils.dpToPx(this, 14), padV = HomeUtils.dpToPx(this, 8);
        for (int i = 0; i < labels.length; i++) {
            TextView button = new TextView(this);
            button.setText(labels[i]);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            button.setTextColor(textColor);
            button.setPadding(padH, padV, padH, padV);
            button.setFocusable(true);
            button.setOnClickListener(clicks.apply(i));
            button.setOnFocusChangeListener(new FocusListener(focusKind, this));
            bar.addView(button);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first. Subclasses that never set speechInput simply pass the result through.
        if (speechInput != null) speechInput.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (speechInput != null) speechInput.onPermissionResult(requestCode, grantResults);
    }

    @Override
    public void onDestroy() {
        // The recognizer is released before super.onDestroy, while the activity is still intact.
        if (speechInput != null) speechInput.destroyRecognizer();
        super.onDestroy();
    }
}
