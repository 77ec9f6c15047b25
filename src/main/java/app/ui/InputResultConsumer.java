/*
 * Handles the text returned from an input prompt. Kinds 0 to 2 check and save a setting on the
 * main screen, then call dismissAndRun with the stored argument. Kind 3 reports a failed ask
 * request on the ask screen. The constructor used decides the kind and what the context field
 * holds: a Context for kinds 0 to 2, and a ThemePalette for kind 3.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.homeassistant.LightSupport;

import com.dorravio.home.AskActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

import java.util.function.Consumer;

public final class InputResultConsumer implements Consumer {
    public final int kind;
    public final Activity activity;
    public final String argument;
    public final Object context;

    /**
     * Always kind 3. The argument is the request id this result belongs to.
     */
    public InputResultConsumer(AskActivity askactivity, String s, ThemePalette palette) {
        kind = 3;
        activity = askactivity;
        argument = s;
        context = palette;
    }

    /**
     * Kinds 0 to 2 pick which preference to write: hue_ip, ha_entities or ha_url.
     */
    public InputResultConsumer(MainActivity mainactivity, Context context1, String s, int i) {
        kind = i;
        activity = mainactivity;
        context = context1;
        argument = s;
    }

    @Override
    public final void accept(Object obj) {
        Object ctx = this.context;
        String arg = this.argument;
        Activity host = this.activity;
        int kind = this.kind;
        String p1 = (String)obj;
        switch (kind) {
            case 0: {
                MainActivity activityObj = (MainActivity)host;
                if (!p1.matches("[0-9A-Za-z.:-]{1,64}"))
                    Toast.makeText(activityObj, R.string.input_invalid, 0).show();
                else {
                    LightSupport.setPref((Context)ctx, "hue_ip", p1);
                    activityObj.dismissAndRun(arg);
                }
                return;
            }
            case 1: {
                MainActivity activityObj = (MainActivity)host;
                // The entity list is saved as typed, with no check.
                LightSupport.setPref((Context)ctx, "ha_entities", p1);
                activityObj.dismissAndRun(arg);
                return;
            }
            case 2: {
                MainActivity activityObj = (MainActivity)host;
                if (!p1.matches("https?://[^\\s]{1,200}"))
                    Toast.makeText(activityObj, R.string.input_invalid, 0).show();
                else {
                    LightSupport.setPref((Context)ctx, "ha_url", p1);
                    activityObj.dismissAndRun(arg);
                }
                return;
            }
            default: {
                int i = AskActivity.DEFAULT_MODE;
                AskActivity askObj = (AskActivity)host;
                if (p1 == null)
                    return;
                // Ignores results once the screen is destroyed, or ones that belong to an older
                // request than the one pending.
                if (askObj.isDestroyed() || !arg.equals(askObj.pendingRequestId))
                    return;
                askObj.pendingRequestId = null;
                // Clearing the pending id and removing the timeout callback stops the timeout from
                // also reporting this same request.
                askObj.outputView.removeCallbacks(askObj.timeoutTask);
                // The reply "busy" gets its own message; any other value gets the generic error.
                String message = askObj.getString("busy".equals(p1) ? R.string.ask_error_busy : R.string.ask_error);
                askObj.appendLine("sys", ((ThemePalette)ctx).yellow, message);
            }
        }
    }
}
