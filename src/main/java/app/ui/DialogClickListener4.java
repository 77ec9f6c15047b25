/*
 * Positive-button handler for a text-input dialog opened from MainActivity. It reads and trims the
 * EditText, stores the value in the given SharedPreferences with apply, and then calls showMenu to
 * return to the matching menu whatever was entered.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import com.dorravio.home.MainActivity;

// Mode 0 saves or clears the xAI key; other modes save the WireGuard tunnel
// name. Both reopen their menu afterwards.
public final class DialogClickListener4 implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    public final EditText input;
    public final SharedPreferences prefs;

    public DialogClickListener4(MainActivity activity, EditText input, SharedPreferences prefs, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.prefs = prefs;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SharedPreferences prefs = this.prefs;
        EditText input = this.input;
        MainActivity act = this.activity;
        switch (this.mode) {
            case 0:
                String valTrim = input.getText().toString().trim();
                // An empty field deletes the stored key; text that TvHelpers.isValidToken rejects
                // only shows a toast and keeps the old value.
                if (valTrim.isEmpty()) {
                    prefs.edit().remove("xai_key").apply();
                } else if (TvHelpers.isValidToken(valTrim)) {
                    prefs.edit().putString("xai_key", valTrim).apply();
                } else {
                    Toast.makeText(act, "That does not look like an API key", 0).show();
                }
                act.showMenu("grok-bot", null);
                return;
            default:
                // Strips everything outside letters, digits and _=+.-, e.g. " my tunnel! " becomes
                // "mytunnel".
                String valTrim2 = input.getText().toString().trim().replaceAll("[^a-zA-Z0-9_=+.-]", "");
                // A result that is empty or longer than 15 characters is dropped without a
                // message, and the previous value stays.
                if (!valTrim2.isEmpty() && valTrim2.length() <= 15) {
                    prefs.edit().putString("wg_tunnel", valTrim2).apply();
                }
                act.showMenu("wireguard", null);
                return;
        }
    }
}
