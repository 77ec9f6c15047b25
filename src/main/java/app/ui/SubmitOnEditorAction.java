/*
 * Editor-action listener for an OfficeActivity text field: it hands the field's current text to
 * submit and consumes the event, or returns false so other handling can go on.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.dorravio.home.OfficeActivity;

// Submits the field's text on the send or done action, or on an Enter key press.
public final class SubmitOnEditorAction implements TextView.OnEditorActionListener {
    public final OfficeActivity activity;
    public final EditText input;

    public SubmitOnEditorAction(OfficeActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        boolean z;
        String[] strArr = OfficeActivity.PROVIDER_IDS;
        OfficeActivity activity = this.activity;
        // Key code 66 is Enter and action 0 is key-down, so the matching key-up does not submit a
        // second time.
        if (event == null || event.getKeyCode() != 66 || event.getAction() != 0) z = false;
        else z = true;
        // Action ids 4 and 6 are the IME send and done actions.
        if (actionId != 4 && actionId != 6 && !z) return false;
        activity.submit(this.input.getText().toString());
        return true;
    }
}
