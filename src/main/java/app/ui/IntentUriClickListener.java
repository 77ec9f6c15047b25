/*
 * Handles the confirm button of a dialog with a text field holding an intent URI. The trimmed text
 * is checked and, if valid, passed to MainActivity.sendRemoteKey with this listener's index;
 * otherwise a short error toast is shown.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

import java.net.URISyntaxException;

public final class IntentUriClickListener implements DialogInterface.OnClickListener {
    public final /* synthetic */ int index;
    public final /* synthetic */ EditText input;
    public final /* synthetic */ MainActivity activity;

    public IntentUriClickListener(MainActivity activity, EditText input, int index) {
        this.activity = activity;
        this.input = input;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        activity.getClass();
        String uri = input.getText().toString().trim();
        try {
            // Text without the intent: prefix is thrown as a URISyntaxException, so it leaves
            // through the same catch as a parse failure.
            if (!uri.startsWith("intent:")) {
                throw new URISyntaxException(uri, "not an intent URI");
            }
            // Flag 1 is Intent.URI_INTENT_SCHEME. The parsed Intent is discarded, and parsing only
            // rejects malformed text before anything is sent.
            Intent.parseUri(uri, 1);
            activity.sendRemoteKey("intent", index, uri);
            return;
        } catch (URISyntaxException badUri) {
            Toast.makeText(activity, R.string.toast_bad_intent, 0).show();
        }
    }
}
