/*
 * Routes editor actions from text fields, and from one dialog, to the screen that owns them. The
 * behaviour is picked by the kind number fixed at construction, and target is cast to the matching
 * host type. The chat-style kinds submit the field text on Send, Done or an Enter key-down. The
 * dialog kind presses its positive button, and the Cinemarchy kind parses a typed command that
 * drives playback, settings, sources and focus on that screen. Any other kind activates the
 * selection in a search overlay.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import app.decoder.SettingsMigrator;
import app.iptv.IntArrays;

import com.dorravio.home.AgentActivity;
import com.dorravio.home.AskActivity;
import com.dorravio.home.CastPlayerActivity;
import com.dorravio.home.CinemarchyActivity;
import com.dorravio.home.CompanionChatActivity;
import com.dorravio.home.GrokbotDirectActivity;
import com.dorravio.home.ScreensaverPreviewActivity;

import java.util.ArrayList;
import java.util.Locale;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    /**
     * Selects the branch in onEditorAction. target must be an instance of the type that branch
     * casts to, or the cast throws ClassCastException.
     */
    public final int kind;
    public final android.view.KeyEvent.Callback target;

    public EditorActionHandler(android.view.KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
        // Returning true consumes the action so the keyboard skips its default handling, while
        // false lets that handling proceed.
        switch (kind) {
        case 0: {
            AgentActivity host = (AgentActivity) target;
            // 66 and 0 are KeyEvent.KEYCODE_ENTER and ACTION_DOWN, so only the key press sends,
            // not its release. actionId 4 and 6 are the IME Send and Done actions.
            boolean isEnter = (event != null) && (event.getKeyCode() == 66) && (event.getAction() == 0);
            if (actionId == 4 || actionId == 6 || isEnter) {
                host.sendMessage(host.inputField.getText().toString());
                return true;
            }
            return false;
        }
        case 1: {
            AskActivity host = (AskActivity) target;
            if (actionId == 4 || actionId == 6 || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                host.ask();
                return true;
            }
            return false;
        }
        case 2: {
            CinemarchyActivity host = (CinemarchyActivity) target;
            // The whole input is trimmed. An empty line changes nothing, but the return true below
            // still consumes it.
            String cmd = host.commandInput.getText().toString().trim();
            if (!cmd.isEmpty()) {
                // Only one leading ':' or '/' is stripped, so ':play' and '/play' both match
                // 'play'.
                String command = (cmd.startsWith(":") || cmd.startsWith("/")) ? cmd.substring(1) : cmd;
                command = command.trim();
                // c is the lower-cased form used for matching. command keeps the typed case for
                // the values passed on by the iptv and theme branches.
                String c = command.toLowerCase(Locale.ROOT);
                if (c.equals("play") || c.equals("p")) {
                    host.activateItem(host.focusedItem);
                } else if (c.startsWith("handoff")) {
                    if (host.focusedItem != null) {
                        LinkService.sendAgentSpeech(host.focusedItem.position, host.focusedItem.title, host.focusedItem.url);
                        Toast.makeText(host, "Handoff to PC mpv: " + host.focusedItem.title, Toast.LENGTH_SHORT).show();
                    }
                } else if (c.equals("pause") || c.equals("resume") || c.equals("toggle")) {
                    // Toggle playback: the local cast player, a TV media session, or mpv on the paired PC
                    Object curActivity = CastIntents.activityRef.get();
                    // A visible cast player takes priority. It is sent 'pause' while playing and
                    // 'play' otherwise, then its controls are shown. The toast appears even when
                    // that activity holds no player.
                    if (curActivity instanceof CastPlayerActivity) {
                        CastPlayerActivity player = (CastPlayerActivity) curActivity;
                        if (player.player != null) {
                            if (player.player.isPlaying()) {
                                player.onResult(0.0, "pause");
                            } else {
                                player.onResult(0.0, "play");
                            }
                            player.showControls(true);
                        }
                        Toast.makeText(host, "Toggled TV playback", Toast.LENGTH_SHORT).show();
                    } else {
                        AudioManager am;
                        // Without a cast player, a media play/pause key is sent only when a cast
                        // URL has been recorded. The down and up pair forms one complete key
                        // press.
                        if (CastIntents.lastCastUrl != null
                                && (am = (AudioManager) host.getSystemService(android.content.Context.AUDIO_SERVICE)) != null) {
                            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                            Toast.makeText(host, "Toggled TV playback", Toast.LENGTH_SHORT).show();
                        } else {
                            LinkService lp = LinkService.instance;
                            // As the last fallback, when the link server is running, the toggle
                            // work is handed to LinkService's executor instead of running on the
                            // thread handling this action.
                            if (lp != null && lp.isServerRunning()) {
                                LinkService.executor.execute(new CommandRunnable(lp));
                                Toast.makeText(host, "Sent mpv pause/resume to paired PC", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(host, "No active TV stream or paired PC", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else if (c.equals("queue") || c.startsWith("queue ")) {
                    // Only 'queue clear', 'queue list' and 'queue show' are special. clear updates
                    // settings before showing source 7, so the list shown reflects the change. Any
                    // other 'queue ...' text opens the actions for the focused item.
                    if (c.equals("queue clear")) {
                        TvSettings.update(host, new SettingsMigrator(2));
                        host.selectSource(7, true);
                    } else if (c.equals("queue list") || c.equals("queue show")) {
                        host.selectSource(7, true);
                    } else {
                        host.showItemActions(host.focusedItem);
                    }
                } else if (c.equals("embed") || c.equals("embed on") || c.equals("embed off")) {
                    // A bare 'embed' flips the current setting. 'embed on' and 'embed off' set it
                    // directly, because of the three only 'embed on' ends with 'on'.
                    boolean on = c.equals("embed") ? !host.isEmbedEnabled() : c.endsWith("on");
                    TvSettings.update(host, new BoolSettingWriter(0, on));
                    Toast.makeText(host, on ? "@demo_user: play inside Cinemarchy (official YouTube embed)"
                            : "@demo_user: open in the YouTube app", Toast.LENGTH_SHORT).show();
                    // Source 0 is reloaded only while it is the one shown, so the new setting
                    // takes effect there without switching away from another source.
                    if (host.sourceIndex == 0) {
                        host.selectSource(0, false);
                    }
                } else if (c.equals("tutorial")) {
                    // The hint flag flips on each call. The inspector is redrawn for the focused
                    // item so the change shows at once.
                    host.hintVisible = !host.hintVisible;
                    if (host.focusedItem != null) {
                        host.showInspector(host.focusedItem);
                    }
                } else if (c.startsWith("iptv")) {
                    // The value comes from command, not c, so a URL keeps its case, and 'iptv'
                    // alone gives an empty string. Channels are reset and reloaded only for a URL
                    // that passes validation, but source 6 is selected either way.
                    String raw = command.length() > 4 ? command.substring(4).trim() : "";
                    if (IntArrays.isValidUrl(raw)) {
                        TvSettings.update(host, new SettingApplier(3, raw));
                        host.iptvChannels = new ArrayList<>();
                        host.loadIptvChannels(TvSettings.readConfigJson(host));
                    }
                    host.selectSource(6, true);
                } else if (c.equals("saver") || c.equals("aquarium")) {
                    host.startActivity(new Intent(host, ScreensaverPreviewActivity.class));
                } else if (c.startsWith("theme ")) {
                    // substring(6) skips 'theme ', so ':theme Dark' stores 'Dark'. The activity is
                    // recreated to apply the new theme, and a blank name is ignored.
                    String t = command.substring(6).trim();
                    if (!t.isEmpty()) {
                        TvSettings.update(host, new SettingApplier(4, t));
                        host.recreate();
                    }
                } else if (c.equals("q") || c.equals("quit")) {
                    host.finish();
                } else {
                    // focus the first entry whose title contains the text
                    for (int i = 0; i < host.items.size(); i++) {
                        ListEntry e = host.items.get(i);
                        if (e.title.toLowerCase(Locale.ROOT).contains(c)) {
                            if (i < host.listContainer.getChildCount()) {
                                host.listContainer.getChildAt(i).requestFocus();
                            }
                            break;
                        }
                    }
                }
                // The field is cleared after every non-empty command, whichever branch ran.
                host.commandInput.setText("");
            }
            return true;
        }
        case 3: {
            CompanionChatActivity host = (CompanionChatActivity) target;
            boolean isEnter = (event != null) && (event.getKeyCode() == 66) && (event.getAction() == 0);
            if (actionId == 4 || actionId == 6 || isEnter) {
                host.send(host.inputField.getText().toString());
                return true;
            }
            return false;
        }
        case 4: {
            AlertDialog dialog = (AlertDialog) target;
            // This kind reacts to Done (6), Go (2) or an Enter key-down. Other actions fall
            // through to default handling.
            if (actionId != 6 && actionId != 2 && (event == null || event.getKeyCode() != 66 || event.getAction() != 0)) {
                return false;
            }
            android.widget.Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // A disabled positive button is not clicked, yet the action is still consumed.
            if (ok != null && ok.isEnabled()) {
                ok.performClick();
            }
            return true;
        }
        case 5: {
            GrokbotDirectActivity host = (GrokbotDirectActivity) target;
            boolean isEnter = (event != null) && (event.getKeyCode() == 66) && (event.getAction() == 0);
            if (actionId == 4 || actionId == 6 || isEnter) {
                host.send(host.inputField.getText().toString());
                return true;
            }
            return false;
        }
        default: {
            ((SearchOverlay) target).activateSelected();
            return true;
        }
        }
    }
}
