/*
 * Runnable whose kind selects one of several unrelated steps, with target, text, payload and extra
 * holding that step's arguments as plain objects. The constructor used decides which argument
 * lands in which field, and each branch casts the fields back, so a caller must pass the types its
 * kind expects or run throws ClassCastException. The fetching branches (0, 5 and 7) return results
 * by posting another task to a handler; the other branches act on views or activities directly.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorravio.home.CinemarchyActivity;
import com.dorravio.home.GrokbotDirectActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.R;
import com.dorravio.home.RadioActivity;

import app.config.MultiHandler;
import app.homeassistant.HaClient;
import app.playback.masking.LoadEventInfo;
import app.playback.masking.MediaChunkInfo;
import app.playback.masking.MediaSourceListener;
import app.playlist.LabelHolder;
import app.playlist.M3uParser;
import app.playlist.XmltvParser;
import app.iptv.IntArrays;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MultiTask implements Runnable {
    /**
     * The constructor taking a TextView and HaClient always sets 4; the others take kind from the
     * caller.
     */
    public final /* synthetic */ int kind;
    public final /* synthetic */ Object target;
    public final /* synthetic */ Object text;
    public final /* synthetic */ Object payload;
    public final /* synthetic */ Object extra;

    public MultiTask(Activity activity, TextView target, String text, ThemePalette payload, HaClient extra) {
        kind = 4;
        this.target = target;
        this.text = text;
        this.payload = payload;
        this.extra = extra;
    }

    public MultiTask(Activity activity, String text, String extra, Object payload, int kind) {
        this.kind = kind;
        this.target = activity;
        this.text = text;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * KeyEvent.Callback is implemented by both View and Activity, so this overload fits view and
     * activity targets; the fields fill in parameter order.
     */
    public MultiTask(KeyEvent.Callback target, String text, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.text = text;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Order differs from the other overloads: the second argument fills payload and the third
     * fills text. scheduleRefresh relies on this for kind 5.
     */
    public MultiTask(Object target, Object payload, Object text, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.text = text;
        this.extra = extra;
    }

    @Override
    public final void run() {
        int index = 0;
        switch (kind) {
            case 0:
                final CinemarchyActivity activity = (CinemarchyActivity) this.target;
                List sources = (List) this.payload;
                String base = (String) this.text;
                String source = (String) this.extra;
                // Playlists from all sources are merged in source order; a source whose fetch or
                // parse fails is skipped.
                final ArrayList programs = new ArrayList();
                for (Iterator iterator = sources.iterator(); iterator.hasNext(); ) {
                    LabelHolder entry = (LabelHolder) iterator.next();
                    try {
                        // Each playlist is cached under m3u- plus the hex hash of its label for
                        // 900000 ms (15 min), and base is passed to the fetch.
                        programs.addAll(M3uParser.parseM3u(XmltvParser.readEpgText(IntArrays.fetchCached(activity, entry.label, "m3u-" + Integer.toHexString(entry.label.hashCode()), 900000L, base))));
                    } catch (Throwable ignored) {
                    }
                }
                // An empty source, or a failed fetch, leaves the previous IntArrays.epgByKey in place.
                // The EPG cache lasts 21600000 ms (6 h).
                if (source.isEmpty() == false) {
                    try {
                        IntArrays.epgByKey = XmltvParser.parseEpg(XmltvParser.readEpgText(IntArrays.fetchCached(activity, source, "epg-" + Integer.toHexString(source.hashCode()), 21600000L, base)));
                    } catch (Throwable ignored) {
                    }
                }
                // The channel list is replaced even if every fetch failed. epgFetching is cleared
                // before the UI task is posted.
                activity.iptvChannels = programs;
                activity.epgFetching = false;
                activity.uiHandler.post(new CinemarchyTask(activity, 0));
                break;
            case 1:
                final GrokbotDirectActivity host = (GrokbotDirectActivity) this.target;
                final String id = (String) this.text;
                GrokReply reply = (GrokReply) this.payload;
                final String error = (String) this.extra;
                // Replies to any request other than the pending one are dropped.
                if (id.equals(host.pendingRequestId) == false) {
                    return;
                }
                // Cleared first, so a second delivery with the same id fails the check above and
                // returns.
                host.pendingRequestId = null;
                // While the activity is finishing or destroyed, a non-empty reply is only saved to
                // chat history, and no view is touched.
                if (host.isFinishing() || host.isDestroyed()) {
                    if (reply != null && reply.text.isEmpty() == false) {
                        host.saveChatMessage("Grok Bot", reply.text, false);
                    }
                } else {
                    // Whenever the list has rows, its last row is removed before the outcome is
                    // shown.
                    if (host.listContainer.getChildCount() > 0) {
                        host.listContainer.removeViewAt(host.listContainer.getChildCount() - 1);
                    }
                    // Both outcomes post a GrokbotTask 2500 ms later: step 1 after a failure and
                    // step 2 after a reply.
                    if (reply == null) {
                        host.voiceOrb.setExpression("alert");
                        host.addMessage("DorraVio", error == null ? "No answer." : error, false, true);
                        host.voiceOrb.postDelayed(new GrokbotTask(host, 1), 2500L);
                    } else {
                        host.voiceOrb.setExpression("happy");
                        host.voiceOrb.postDelayed(new GrokbotTask(host, 2), 2500L);
                        if (reply.text.isEmpty() == false) {
                            host.addMessage("Grok Bot", reply.text, false, true);
                            SharedPreferences preferences;
                            // Speech needs the speak pref, which defaults to true.
                            // speakWithGrokVoice is used only when xai_on is also set and the
                            // stored xai_key passes TvHelpers.isValidToken; otherwise speakText is
                            // used. Both receive the request id.
                            if (GrokbotDirectActivity.prefs(host).getBoolean("speak", true) && (preferences = GrokbotDirectActivity.prefs(host)).getBoolean("xai_on", false) && TvHelpers.isValidToken(preferences.getString("xai_key", ""))) {
                                host.speakWithGrokVoice(reply.text, reply.voice, id);
                            } else if (GrokbotDirectActivity.prefs(host).getBoolean("speak", true)) {
                                host.speakText(reply.text, reply.voice, id);
                            }
                        }
                        // Shown whether or not the reply text was spoken.
                        if (reply.droppedAction) {
                            host.addMessage("DorraVio", "Grok Bot sent an action I can't run (ignored).", false, true);
                        }
                        if (reply.action != null) {
                            // The reply action runs through TaskRunnable2 step 9, 600 ms later
                            // when ttsReady is set and at once otherwise.
                            host.voiceOrb.postDelayed(new TaskRunnable2(9, host, reply), host.ttsReady ? 600L : 0L);
                        }
                    }
                }
                break;
            // speakWithFallback receives text, then extra, then payload, which is not field order.
            case 2:
                ((GrokbotDirectActivity) this.target).speakWithFallback((String) this.text, (String) this.extra, (String) this.payload);
                break;
            case 3:
                TextView view = (TextView) this.target;
                String code = (String) this.text;
                CharSequence original = (CharSequence) this.payload;
                ThemePalette theme = (ThemePalette) this.extra;
                // Example: a null code on the text Lamp shows ✓ Lamp in green, and the code
                // timeout shows ✗ timeout · Lamp in red. BackgroundTask3 step 2 runs 2500 ms later
                // with the original text.
                view.setText((code == null ? "✓ " : "✗ " + code + " · ") + original);
                view.setTextColor(code == null ? theme.green : theme.red);
                UiHelpers.mainHandler.postDelayed(new BackgroundTask3(view, original, theme, 2), 2500L);
                break;
            case 4:
                TextView view2 = (TextView) this.target;
                // The current text is read on the calling thread and passed, with the theme, to
                // the TaskRunnable queued on the single worker.
                CharSequence original2 = view2.getText();
                ThemePalette theme2 = (ThemePalette) this.payload;
                view2.setTextColor(theme2.accent);
                UiHelpers.worker.execute(new TaskRunnable((HaClient) this.extra, (String) this.text, view2, original2, theme2));
                break;
            case 5:
                HaClient client = (HaClient) this.payload;
                Map values = (Map) this.text;
                Map buttons = (Map) this.extra;
                // Entities are fetched one by one; a failed fetch skips that entity and the loop
                // continues. Each result reaches the main thread through TextUpdateRunnable with
                // the two maps.
                while (index < ((JSONArray) this.target).length()) {
                    String entity = ((JSONArray) this.target).optString(index);
                    try {
                        JSONObject state = client.fetchState(entity);
                        UiHelpers.mainHandler.post(new TextUpdateRunnable(values, entity, buttons, state, 0));
                    } catch (Exception ignored) {
                    }
                    index++;
                }
                break;
            case 6:
                String blockedText = "✗ " + ((Activity) this.text).getString(R.string.no_data);
                MultiHandler multiHandlers = (MultiHandler) this.payload;
                // The no-data label is made by the WidgetGrid held in the MultiHandler's target
                // and appended to the layout in target.
                TextView blocked = ((WidgetGrid) multiHandlers.target).createText(18.0f, ((ThemePalette) this.extra).red, blockedText, false);
                ((LinearLayout) this.target).addView(blocked);
                break;
            case 7:
                MainActivity activity2 = (MainActivity) this.target;
                // The loopback host is probed first and preferred. mirror is tried only when it is
                // non-empty, is not the loopback host and answers with a status starting with ok.
                // If neither answers, url stays null and is still posted to the activity's
                // handler.
                String url = AmbilightClient.probeStatus("127.0.0.1").startsWith("ok") ? "127.0.0.1" : null;
                String mirror = (String) this.text;
                if (url == null && mirror != null && !mirror.isEmpty() && !"127.0.0.1".equals(mirror) && AmbilightClient.probeStatus(mirror).startsWith("ok")) {
                    url = mirror;
                }
                activity2.handler.post(new TaskRunnable(activity2, url, (TextUpdate) this.payload, mirror, (String) this.extra, 3));
                break;
            case 8:
                MainActivity activity3 = (MainActivity) this.target;
                String scene = (String) this.text;
                InputResultConsumer callback = new InputResultConsumer(activity3, (Context) this.payload, scene, 1);
                // Shows a text input for the scene, passing extra and a sample entity list;
                // InputResultConsumer kind 1 receives the entry.
                activity3.showTextInputDialog(scene, (String) this.extra, "light.living_room, light.tv_strip", false, callback);
                break;
            case 9:
                MainActivity main = (MainActivity) this.target;
                StatusResult action = (StatusResult) this.payload;
                // A null value shows the action's error through the TextUpdate; otherwise
                // dismissAndRun gets text.
                if ((String) action.value == null) {
                    ((TextUpdate) this.extra).setText(action.error);
                } else {
                    main.dismissAndRun((String) this.text);
                }
                break;
            case 10:
                RadioActivity radio = (RadioActivity) this.target;
                // Lyrics are always cached. They are applied only if extra still equals lyricsFor,
                // so a late result for another track does not replace the current lyrics.
                radio.lyricsCache.put((String) this.text, (List) this.payload);
                if (((String) this.extra).equals(radio.lyricsFor)) {
                    radio.lyrics = (List) this.payload;
                    radio.lyricLine = -2;
                    radio.updateLyrics(true);
                }
                break;
            default:
                // Any kind above 10 or below 0 forwards a load event to the listener, using the
                // forwarder's index.
                MediaEventForwarder listEntry = (MediaEventForwarder) this.target;
                ((MediaSourceListener) this.payload).onLoadEvent(listEntry.index, (LoadEventInfo) this.text, (MediaChunkInfo) this.extra);
                break;
        }
    }
}
