/*
 * A single click handler serving many views. The kind number picks the action, target holds the
 * object it works on, and payload holds its argument; both are cast to the types that kind
 * expects, so a wrong pairing fails with ClassCastException at click time. Kind 0 answers a
 * pending agent question: it tries a Decision in the agent API's asks map first, then a
 * PendingApproval in the web settings handler, and then closes the question screen. The other
 * kinds forward to launcher, guide, home view, popup, radio, widget and embedded-video actions.
 */
package app.ui;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.widget.PopupWindow;

import app.web.AgentApiServer;
import app.web.AgentBoard;
import app.web.Decision;
import app.web.PendingApproval;
import app.web.TextUtil;
import app.web.WebSettingsHandler;

import com.dorravio.home.AgentQuestionActivity;
import com.dorravio.home.CinemarchyActivity;
import com.dorravio.home.GuideActivity;
import com.dorravio.home.LiveActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.RadioActivity;
import com.dorravio.home.ShiftActivity;
import com.dorravio.home.YoutubeEmbedActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value other than 0 to 8 falls to the default branch.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    public ActionClickListener2(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            default: {
                int n = YoutubeEmbedActivity.ERROR_NONE;
                YoutubeEmbedActivity youtubeEmbedActivity = (YoutubeEmbedActivity)this.target;
                // In the default branch the payload string is handed to runScript on the
                // YoutubeEmbedActivity target.
                String url = (String)this.payload;
                youtubeEmbedActivity.runScript(url);
                break;
            }
            case 0: {
                AgentQuestionActivity activity = (AgentQuestionActivity)this.target;
                String answer = (String)this.payload;
                int unset = AgentQuestionActivity.unset;
                // Clicks within 1500 ms of askedAt on the uptime clock are ignored, and the
                // activity stays open. For example, a question asked at 10000 and clicked at 11200
                // gives 1200 < 1500, so nothing happens.
                if (SystemClock.uptimeMillis() - activity.askedAt < 1500L) break;
                String id = activity.questionId;
                LinkService link = LinkService.instance;
                // With no running link service no answer is recorded, but the activity still
                // finishes below.
                if (link != null && link.isServerRunning()) {
                    TextUtil server = link.server;
                    AgentApiServer api = server.agentApi;
                    Decision decision;
                    // The asks map is read under its own lock, so the lookup does not race with
                    // code that changes the map while holding that lock.
                    synchronized (api.asks) {
                        decision = api.asks.get(id);
                    }
                    // An answer is accepted only once, only before expiresAt, and only if it is
                    // one of the offered choices. Otherwise the same id is tried against the
                    // settings handler's pending requests.
                    if (decision != null && decision.answer == null
                            && System.currentTimeMillis() < decision.expiresAt
                            && decision.choices.contains(answer)) {
                        // Setting answer and calling notifyAll under the Decision's monitor wakes
                        // any thread waiting on that same object.
                        synchronized (decision) {
                            decision.answer = answer;
                            decision.notifyAll();
                        }
                        // The board and the event stream are told after the waiter is released. A
                        // JSON failure only skips the ask_answer event.
                        AgentBoard.INSTANCE.answerWaiting(id, answer, System.currentTimeMillis());
                        try {
                            JSONObject payload = new JSONObject().put("id", id).put("answer", answer);
                            api.host.sendEvent("ask_answer", payload);
                        } catch (JSONException exception) {
                            // ignored
                        }
                    } else {
                        WebSettingsHandler settings = server.webSettings;
                        synchronized (settings) {
                            // Here the check and the write both happen under the settings
                            // handler's lock, and notifyAll is called on the handler itself, not
                            // on the request object.
                            PendingApproval pending = settings.pendingRequests.get(id);
                            if (pending != null && pending.answer == null
                                    && System.currentTimeMillis() < pending.expiresAt
                                    && pending.options.contains(answer)) {
                                pending.answer = answer;
                                settings.notifyAll();
                            }
                        }
                    }
                }
                // Reached whether or not an answer was recorded, so an expired, unknown or
                // mismatched question still closes.
                activity.finish();
                break;
            }
            case 1: {
                ((AppListAdapter)this.target).launchItem((LauncherItem)this.payload);
                break;
            }
            case 2: {
                String[] strArray = CinemarchyActivity.sourceLabels;
                ((CinemarchyActivity)this.target).activateItem((ListEntry)this.payload);
                break;
            }
            case 3: {
                int n = GuideActivity.NO_FLAGS;
                GuideActivity guideActivity = (GuideActivity)this.target;
                JSONObject jSONObject = (JSONObject)this.payload;
                // A kind of shift opens live replay when now is on_air and the shift screen
                // otherwise. A kind of briefing opens live in briefing mode. Any other kind with
                // now equal to past only shows detail in the footer, or title when detail is
                // empty. Everything else opens live replay.
                String string = jSONObject.optString("kind");
                String string2 = jSONObject.optString("now");
                if ("shift".equals(string)) {
                    guideActivity.startActivity("on_air".equals(string2) ? LiveActivity.replayIntent(guideActivity, false) : ShiftActivity.createIntent(guideActivity, false));
                    break;
                }
                if ("briefing".equals(string)) {
                    guideActivity.startActivity(LiveActivity.modeIntent(guideActivity, "briefing"));
                    break;
                }
                if ("past".equals(string2)) {
                    guideActivity.footerView.setText(jSONObject.optString(jSONObject.optString("detail").isEmpty() ? "title" : "detail"));
                    break;
                }
                guideActivity.startActivity(LiveActivity.replayIntent(guideActivity, false));
                break;
            }
            case 4: {
                HomeView homeView = (HomeView)this.target;
                // With the radio plugin setting on, the playback menu is shown instead of sending
                // the radio command through the payload callback.
                if (homeView.settings != null && homeView.settings.radioPlugin) {
                    OmarchyUtils.showPlaybackMenu(homeView.activity);
                    break;
                }
                ((SpeechCallbackImpl)this.payload).runCommand("radio");
                break;
            }
            case 5: {
                ((HomeView)this.target).callback.runCommand((String)this.payload);
                break;
            }
            case 6: {
                ((PopupWindow)this.target).dismiss();
                ((Runnable)this.payload).run();
                break;
            }
            case 7: {
                int n = RadioActivity.NONE;
                RadioActivity radioActivity = (RadioActivity)this.target;
                ((Runnable)this.payload).run();
                // Records the time of this input on the elapsed-realtime clock, after the action
                // has run.
                radioActivity.lastInput = SystemClock.elapsedRealtime();
                break;
            }
            case 8: {
                Activity activity = ((WidgetGrid)this.target).host.view.activity;
                // Only a MainActivity host can open a channel; in any other activity the click
                // does nothing.
                if (!(activity instanceof MainActivity)) break;
                ((MainActivity)activity).openChannel((ChannelItem)this.payload);
            }
        }
    }
}
