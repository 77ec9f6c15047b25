/*
 * Runs when a request started from MainActivity reports back with a String body. It acts only
 * while the activity's lastQuery still equals the key captured at construction, so a result for a
 * request that has since been replaced or cleared changes nothing.
 */
package app.ui;

import android.widget.Toast;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

import java.util.function.Consumer;

// Handles a request result: when it belongs to the pending request, clears it,
// restores the text and shows a toast.
public final class BusyResultConsumer implements Consumer {
    public final MainActivity activity;
    public final String expectedKey;
    public final TextUpdate callback;
    public final String argument;

    public BusyResultConsumer(MainActivity activity, String expectedKey, TextUpdate callback, String s) {
        this.activity = activity;
        this.expectedKey = expectedKey;
        this.callback = callback;
        this.argument = s;
    }

    @Override
    public final void accept(Object result) {
        String body = (String) result;
        MainActivity act = this.activity;
        // A null body returns here and leaves lastQuery set.
        if (body == null) {
            return;
        }
        String str = act.lastQuery;
        String str2 = this.expectedKey;
        if (str2.equals(str)) {
            act.lastQuery = null;
            this.callback.setText(this.argument);
            // Only the exact body "busy" picks the busy message; any other non-null body gets the
            // send-failed message.
            boolean contentEquals = "busy".equals(body);
            Toast.makeText(act, contentEquals ? R.string.ask_pc_busy : R.string.ask_send_failed, 0).show();
        }
    }
}
