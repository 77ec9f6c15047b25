/*
 * Saves one text field from a dialog. Modes 0 and 1 store a value in the given SharedPreferences
 * under a key chosen by isKeyField: "key" or "url" in mode 0, "ntfy_token" or "server" in mode 1.
 * Empty input deletes the preference, valid input replaces it, and invalid input only shows a
 * toast and keeps the stored value; both modes then reopen the grok-bot menu. Any other mode
 * sanitizes the text and passes it to applyConfig, with prefs used as a String target.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import com.dorravio.home.MainActivity;

public final class SettingsSaveListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * prefs is typed Object because its meaning depends on mode: a SharedPreferences for modes 0
     * and 1, and a String target otherwise.
     */
    public final MainActivity activity; public final EditText input; public final Object prefs; public final boolean isKeyField;
    public SettingsSaveListener(MainActivity activity, EditText input, SharedPreferences prefs, boolean isKeyField) {
        this.mode = 0; this.activity = activity; this.input = input; this.prefs = prefs; this.isKeyField = isKeyField; }
    public SettingsSaveListener(MainActivity activity, EditText input, boolean isKeyField, Object prefs, int mode) {
        this.mode = mode; this.activity = activity; this.input = input; this.isKeyField = isKeyField; this.prefs = prefs; }
    @Override
    public final void onClick(DialogInterface d, int w) {
            switch (mode) { case 0:
                String value = input.getText().toString().trim();
                String pref = isKeyField ? "key" : "url";
                // In the validity check that follows, the conditional operator binds more loosely
                // than &&, so the 512-character limit applies only to the URL branch; the key is
                // checked by TvHelpers.isValidToken alone.
                if (value.isEmpty()) ((SharedPreferences) prefs).edit().remove(pref).apply();
                else if (isKeyField ? TvHelpers.isValidToken(value) : value.matches("https://[^\\s/?#]+(/[^\\s]*)?") && value.length() <= 512) ((SharedPreferences) prefs).edit().putString(pref, value).apply();
                else Toast.makeText(activity, isKeyField ? "That does not look like a Sender key" : "The webhook URL must start with https://", Toast.LENGTH_SHORT).show();
                activity.showMenu("grok-bot", null); break;
                case 1:
                String value2 = input.getText().toString().trim();
                String pref2 = isKeyField ? "ntfy_token" : "server";
                // A token must be tk_ followed by 8 to 64 letters or digits, so tk_ plus 6
                // characters is rejected. The server must be https, with a host of letters,
                // digits, dots or hyphens, an optional port of up to 5 digits and a plain path, at
                // most 200 characters in all.
                if (value2.isEmpty()) ((SharedPreferences) prefs).edit().remove(pref2).apply();
                else if (isKeyField ? value2.matches("tk_[A-Za-z0-9]{8,64}") : value2.length() <= 200 && value2.matches("https://[A-Za-z0-9.-]+(:[0-9]{1,5})?(/[A-Za-z0-9._~/-]*)?")) ((SharedPreferences) prefs).edit().putString(pref2, value2).apply();
                else Toast.makeText(activity, isKeyField ? "An ntfy access token starts with tk_" : "The reply server must start with https://", Toast.LENGTH_SHORT).show();
                activity.showMenu("grok-bot", null); break;
                default:
                // sanitizeOrDefault gets a fallback chosen by isKeyField; this mode does not
                // reopen the menu.
                String slot = TvSettings.sanitizeOrDefault(input.getText().toString(), isKeyField ? "dorravio" : "user");
                String target = (String) prefs;
                PendingApprovalHandler noteChangedHandler = new PendingApprovalHandler(isKeyField, slot, 3);
                activity.applyConfig("launcher", target, noteChangedHandler);
                break; }
    }
}
