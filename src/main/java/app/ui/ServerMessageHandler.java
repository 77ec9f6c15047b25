/*
 * Sends each named server event to the main activity's updates. These cover refreshing home rows
 * and lists, reopening link and ai menus, showing toasts, keeping companion unread counts and chat
 * history in the grokbot_companion preferences, and showing answer dialogs. Most view updates are
 * gated by autoRefresh. Shared state lives on MainActivity: lastQuery and currentPackage hold ids
 * of requests still waiting for a reply.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dorravio.home.CompanionChatActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

import org.json.JSONObject;

public final class ServerMessageHandler implements EventCallback {
    public final MainActivity activity;

    public ServerMessageHandler(MainActivity mainactivity) {
        activity = mainactivity;
    }

    @Override
    public final void onEvent(String s, JSONObject jsonobject) {
        MainActivity mainactivity = activity;
        // Unknown event names reach the default branch and do nothing.
        switch (s)
        {
        default:
            break;

        case "clients": 
            // When autoRefresh is false, this event is dropped rather than queued. The same holds
            // for banners, agent_activity and stats.
            if (mainactivity.autoRefresh)
            {
                HomeView homeview4 = mainactivity.contentRows;
                if (homeview4 != null)
                    homeview4.refresh();
                mainactivity.refreshViews();
                ChannelAdapter channeladapter = mainactivity.channelHelper;
                int k = channeladapter.getItemCount();
                // The whole range from 0 to the item count is marked changed, so every channel row
                // rebinds.
                channeladapter.notifyItemRangeChanged(0, k);
            }
            break;

        case "banners": 
            if (mainactivity.autoRefresh)
            {
                AppListAdapter applistadapter = mainactivity.appAdapter;
                // Without an app adapter there is nothing to reload, and the rows are not
                // reapplied either.
                if (applistadapter != null)
                {
                    applistadapter.reloadApps();
                    HomeView homeview3 = mainactivity.contentRows;
                    if (homeview3 != null)
                        homeview3.applySettings(TvSettings.loadCached(mainactivity), mainactivity.appAdapter);
                }
            }
            break;

        case "agent_activity": 
            if (mainactivity.autoRefresh)
            {
                View view = mainactivity.findAgentsView();
                if (view != null)
                    mainactivity.bindAgentsView(view, TvSettings.loadCached(mainactivity));
            }
            break;

        case "pairing": 
            // Both pairing and pcs events refresh the open menu with the key "link".
            mainactivity.refreshOpenMenu("link");
            break;

        case "pcs": 
            String s1 = jsonobject.optString("paired", "");
            // A toast is shown only when a name came with the event, e.g. {"paired":"desk"} names
            // "desk". Either way the link menu refreshes.
            if (!s1.isEmpty())
            {
                String s2 = mainactivity.getString(R.string.link_paired, new Object[] {
                    s1
                });
                Toast.makeText(mainactivity, s2, 1).show();
            }
            mainactivity.refreshOpenMenu("link");
            break;

        case "config": 
            mainactivity.applySettingsChange();
            break;

        case "omastorm_state": 
            String s3 = jsonobject.optString("state");
            String s4;
            // "not_installed" has its own text. Any other state, including an empty one, is put
            // into the general state message.
            if ("not_installed".equals(s3))
                s4 = mainactivity.getString(R.string.omastorm_state_not_installed);
            else
                s4 = mainactivity.getString(R.string.omastorm_state, new Object[] {
                    s3
                });
            Toast.makeText(mainactivity, s4, 1).show();
            break;

        case "ai_sources_ok": 
            // Only a reply to the current query clears lastQuery. Replies to older ids are
            // ignored.
            if (jsonobject.optString("id").equals(mainactivity.lastQuery))
                mainactivity.lastQuery = null;
            break;

        case "ai_sources_error": 
            String s5 = jsonobject.optString("id");
            if (s5.equals(mainactivity.lastQuery))
            {
                mainactivity.lastQuery = null;
                // The message field wins; if it is missing, the error field is used, and then an
                // empty string.
                String s6 = jsonobject.optString("message", jsonobject.optString("error"));
                String s7 = mainactivity.getString(R.string.ai_sources_fail, new Object[] {
                    s6
                });
                Toast.makeText(mainactivity, s7, 1).show();
                mainactivity.refreshOpenMenu("ai");
            }
            break;

        case "grokbot_companion": 
            TvSettings tvsettings2 = TvSettings.loadCached(mainactivity);
            // cachedSettings is refreshed first, so the bubble and rows below use the new message.
            mainactivity.cachedSettings = tvsettings2;
            String s8 = tvsettings2.grokbotMessage;
            // No unread bump while the chat screen is resumed or when there is no message.
            if (!CompanionChatActivity.resumed && s8 != null && !s8.isEmpty())
            {
                String s9 = CompanionChatActivity.resolveBotName(tvsettings2);
                SharedPreferences sharedpreferences = mainactivity.getSharedPreferences("grokbot_companion", 0);
                String s10 = sharedpreferences.getString((new StringBuilder("seen:")).append(s9).toString(), "");
                // seen:<bot> remembers the last message counted, so the same message repeated does
                // not raise unread:<bot> again. The count stops at 99: 98 becomes 99, and 99 stays
                // 99.
                if (!s8.equals(s10))
                {
                    String s11 = (new StringBuilder("unread:")).append(s9).toString();
                    String s12 = (new StringBuilder("seen:")).append(s9).toString();
                    sharedpreferences.edit().putString(s12, s8).putInt(s11, Math.min(99, sharedpreferences.getInt((new StringBuilder("unread:")).append(s9).toString(), 0) + 1)).apply();
                }
            }
            CompanionBubbleView companionbubbleview = mainactivity.companionBubble;
            if (companionbubbleview != null)
                companionbubbleview.applySettings(mainactivity.cachedSettings);
            HomeView homeview2 = mainactivity.contentRows;
            if (homeview2 != null)
                homeview2.applySettings(mainactivity.cachedSettings, mainactivity.appAdapter);
            break;

        case "liftoff": 
            FrameLayout framelayout = (FrameLayout)mainactivity.findViewById(R.id.main);
            StatusOverlayView.show2(mainactivity, framelayout, jsonobject, mainactivity.autoRefresh);
            break;

        case "grokbot_answer": 
        case "grokbot_error": 
            // Stores answers for the chat history when the chat screen is not resumed and the id
            // is not the pending question. The pending question is handled below, so at most one
            // of the two blocks runs for an event.
            if ("grokbot_answer".equals(s) && !CompanionChatActivity.resumed)
            {
                String s13 = mainactivity.currentPackage;
                if (s13 == null || !s13.equals(jsonobject.optString("id")))
                {
                    String s14 = jsonobject.optString("mode");
                    String s15 = jsonobject.optString("text", "");
                    // Mode "sent" stores a fixed notice. Mode "ipc" or an empty text stores
                    // nothing, and then only the bubble is updated.
                    if ("sent".equals(s14))
                        s15 = "Sent \u2713 The answer appears on the PC companion (its webhook replies there).";
                    else
                    if ("ipc".equals(s14) || s15.isEmpty())
                        s15 = "";
                    TvSettings tvsettings = TvSettings.loadCached(mainactivity);
                    String s16 = jsonobject.optString("bot", "");
                    if (!s15.isEmpty())
                    {
                        String s17 = CompanionChatActivity.resolveBotName(tvsettings);
                        SharedPreferences sharedpreferences1 = mainactivity.getSharedPreferences("grokbot_companion", 0);
                        String s18 = (new StringBuilder("chat:")).append(s17).toString();
                        String s19 = s17;
                        // A non-empty bot field becomes the sender name shown. The history key and
                        // unread key stay under the resolved bot name.
                        if (s16 != null && !s16.isEmpty())
                            s19 = s16;
                        CompanionChatActivity.appendHistory(sharedpreferences1, s18, s19, s15, false);
                        String s20 = (new StringBuilder("unread:")).append(s17).toString();
                        // Same cap as above: the unread count never goes above 99.
                        sharedpreferences1.edit().putInt(s20, Math.min(99, sharedpreferences1.getInt((new StringBuilder("unread:")).append(s17).toString(), 0) + 1)).apply();
                    }
                    CompanionBubbleView companionbubbleview1 = mainactivity.companionBubble;
                    if (companionbubbleview1 != null)
                        companionbubbleview1.applySettings(tvsettings);
                }
            }
            String s21 = mainactivity.currentPackage;
            // Matches the question this screen is waiting on; currentPackage is cleared so a later
            // duplicate event is not shown again.
            if (s21 != null && s21.equals(jsonobject.optString("id")))
            {
                mainactivity.currentPackage = null;
                String s22 = jsonobject.optString("bot", "Grok Bot");
                String s23;
                String s24;
                if ("grokbot_answer".equals(s))
                {
                    String s25 = jsonobject.optString("mode");
                    // Uses the answer text unless the mode is ipc or the text is empty; either
                    // case falls back to the fixed IPC notice.
                    if (!"ipc".equals(s25) && !jsonobject.optString("text", "").isEmpty())
                        s24 = jsonobject.optString("text", "");
                    else
                        s24 = "Sent to the companion on the PC. The reply is in its desktop bubble (no reply channel in IPC-only mode).";
                    s23 = s24;
                    // In IPC mode the notice is shown in the dialog but not stored with
                    // setGrokMessage.
                    if (!"ipc".equals(jsonobject.optString("mode")))
                        mainactivity.setGrokMessage(s24);
                } else
                {
                    String s26 = jsonobject.optString("error", "failed");
                    // not_connected and busy get set sentences. Other errors use message, then the
                    // error code, and if there is no error field the default "failed".
                    if ("not_connected".equals(s26))
                        s23 = "No PC connected over omarchy-link.";
                    else
                    if ("busy".equals(s26))
                        s23 = "One question every 3 seconds.";
                    else
                        s23 = jsonobject.optString("message", s26);
                }
                // The title is the bot name for answers and a fixed label for errors, each with "
                // · experimental" added. With autoRefresh off, no dialog shows, but currentPackage
                // is still cleared.
                if (mainactivity.autoRefresh)
                    (new AlertDialog.Builder(mainactivity)).setTitle((new StringBuilder()).append(!"grokbot_answer".equals(s) ? "Grok Bot companion" : s22).append(" \u00b7 experimental").toString()).setMessage(s23).setPositiveButton(android.R.string.ok, null).show();
            }
            break;

        case "stats": 
            if (mainactivity.autoRefresh)
            {
                HomeView homeview = mainactivity.contentRows;
                if (homeview != null)
                    homeview.refresh();
            }
            break;
        }
    }
}
