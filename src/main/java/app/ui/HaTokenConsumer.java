/*
 * Takes the token text a user entered and saves it under the ha_token preference. It then passes
 * one of two stored strings to the main activity's dismissAndRun, picked by the enabled flag.
 */
package app.ui;

import android.content.Context;

import app.homeassistant.LightSupport;

import com.dorravio.home.MainActivity;

import java.util.function.Consumer;

public final class HaTokenConsumer implements Consumer {
    public final MainActivity activity;
    public final Context context;
    public final boolean enabled;
    public final String valueOn;
    public final String valueOff;

    public HaTokenConsumer(Context context1, MainActivity mainactivity, String s, String s1, boolean flag) {
        activity = mainactivity;
        context = context1;
        enabled = flag;
        valueOn = s;
        valueOff = s1;
    }

    @Override
    public final void accept(Object obj) {
        String s = (String)obj;
        MainActivity mainactivity = activity;
        // Empty input saves nothing and runs nothing, so an existing token is kept.
        if (!s.isEmpty()) {
            LightSupport.setPref(context, "ha_token", s);
            // When enabled is true, valueOn is passed; otherwise valueOff is.
            mainactivity.dismissAndRun(enabled ? valueOn : valueOff);
        }
    }
}
