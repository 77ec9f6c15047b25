/*
 * Connects voice recognition to the launcher. Results either fill the launcher's search field or
 * go to channel search, and errors become a toast or a typed-search dialog. runCommand maps text
 * ids to MainActivity menus, activities or setting toggles. The activity's paused flag ties these
 * together: every result or error clears it, and in showResults it also decides where the spoken
 * text goes.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.dorravio.home.AgentActivity;
import com.dorravio.home.ArcadeActivity;
import com.dorravio.home.AskActivity;
import com.dorravio.home.CinemarchyActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.OfficeActivity;
import com.dorravio.home.R;
import com.dorravio.home.RadioActivity;

import java.util.List;

/**
 * Receives speech recognition results for {@link MainActivity} and runs menu commands by id.
 */
public final class SpeechCallbackImpl implements VoiceResultSink {

    public final MainActivity activity;

    public SpeechCallbackImpl(MainActivity activity) {
        this.activity = activity;
    }

    public boolean isSpeechEnabled() {
        // Speech counts as enabled for every cached ambilightMode value except the exact string
        // "off".
        return !"off".equals(TvSettings.loadCached(activity.getApplicationContext()).ambilightMode);
    }

    /**
     * Matching is exact and case-sensitive; an id with no matching case falls to default and does
     * nothing.
     */
    public void runCommand(String id) {
        MainActivity a = activity;
        switch (id) {
            case "menu": a.showMenu(null, null); break;
            case "agents": a.launchOrToast(new Intent(a, AgentActivity.class)); break;
            case "themes": a.showMenu("themes", null); break;
            case "grok-bot": a.showMenu("grok-bot", null); break;
            case "layout": a.showMenu("layout", null); break;
            case "widgets": a.showMenu("widgets", null); break;
            case "screensaver": a.showMenu("screensaver", null); break;
            case "plugins": a.showMenu("plugins", null); break;
            case "hidden": a.showMenu("hidden", null); break;
            case "arrange": a.showMenu("arrange", null); break;
            case "ask": a.launchOrToast(new Intent(a, AskActivity.class)); break;
            case "spacex-tv": a.showSpaceXMenu(); break;
            case "grokbot-companion": a.showGrokBotDialog(); break;
            case "radio": a.launchOrToast(new Intent(a, RadioActivity.class)); break;
            case "arcade": ArcadeActivity.start2(a); break;
            case "cinemarchy": a.launchOrToast(new Intent(a, CinemarchyActivity.class)); break;
            case "office": {
                // The office command does nothing unless the "enabled" flag in the "office"
                // preferences is true, and that flag reads as false when unset.
                if (a.getSharedPreferences("office", Context.MODE_PRIVATE).getBoolean("enabled", false))
                    OfficeActivity.launch(a);
                break; }
            case "about": a.showLicenseNotice(); break;
            case "android": a.launchOrToast(new Intent("android.settings.SETTINGS")); break;
            case "textTiles": {
                // Each toggle inverts the cached value and passes the new value to applySettings
                // through a writer whose first argument selects the setting.
                boolean v = !TvSettings.loadCached(a).textTiles;
                a.applySettings(new BoolSettingWriter(21, v));
                break; }
            case "logoAnim": {
                boolean v = !TvSettings.loadCached(a).logoAnim;
                a.applySettings(new BoolSettingWriter(20, v));
                break; }
            case "idle": {
                // The idle timeout is chosen from the sequence 60, 150, 300, 600, 0 seconds, with
                // the cached idleSec passed in as the current value.
                int v = MainActivity.nextInCycle(new Integer[]{60, 150, 300, 600, 0}, TvSettings.loadCached(a).idleSec);
                a.applySettings(new SettingWriter(v, 6));
                break; }
            default: break;
        }
    }

    @Override public void showError(String msg) {
        MainActivity a = activity;
        a.paused = false;
        // Only this exact message opens a single-line text dialog, so the user can type the query
        // instead. Any other non-null message shows a short toast, and null shows nothing.
        if ("No speech recognizer on this TV: type instead.".equals(msg)) {
            EditText et = new EditText(a);
            et.setSingleLine(true);
            new AlertDialog.Builder(a).setTitle(R.string.search_hint).setView(et)
                    .setPositiveButton(android.R.string.ok,
                            new InputDialogClickListener(a, et, 0))
                    .setNegativeButton(android.R.string.cancel, null).show();
        } else if (msg != null)
            Toast.makeText(a, msg, Toast.LENGTH_SHORT).show();
    }

    @Override public void showResults(List r) {
        MainActivity a = activity;
        // When paused and a launcher view exists, only the top result is used: it replaces the
        // search text, and the cursor goes after its last character. Otherwise the whole result
        // list goes to channel search.
        if (a.paused && a.launcherView != null) {
            a.paused = false;
            String spoken = (String) r.get(0);
            a.launcherView.searchInput.setText(spoken);
            a.launcherView.searchInput.setSelection(spoken.length());
        } else {
            a.paused = false;
            a.searchChannels(r);
        }
    }

    @Override public void showPartial(String text) {
        // Only an empty partial result shows the listening toast; non-empty partial text is
        // ignored.
        if (text.isEmpty()) {
            MainActivity a = activity;
            Toast.makeText(a, "🎤 " + a.getString(R.string.listening), Toast.LENGTH_SHORT).show();
        }
    }
}
