/*
 * Posts one request for an office workspace to a webhook, polls for the answer, and reports back
 * by posting exactly one VoiceFetchTask to the activity's handler, whichever path is taken. The
 * body is built from the config label, prompt, model, workspace, history and instructions, and the
 * config's office object is then added to it. The posted task carries the reply and office found
 * (either may be null) and a status message, which stays null when a reply was found or when the
 * workspace is no longer active.
 */
package app.ui;

import com.dorravio.home.OfficeActivity;

import app.decoder.SettingsMigrator;
import app.config.MultiHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public final class OfficeReplyTask implements Runnable {
    public final OfficeActivity activity;
    public final String url;
    public final String token;
    public final OfficeAsk config;
    public final String prompt;
    public final String model;
    public final String workspace;
    public final List history;
    public final String instructions;
    public final String pollTag;
    public final MultiHandler callback;

    public OfficeReplyTask(OfficeActivity activity, String url, String token, OfficeAsk config, String prompt, String model, String workspace, ArrayList history, String instructions, String pollTag, MultiHandler callback) {
        this.activity = activity;
        this.url = url;
        this.token = token;
        this.config = config;
        this.prompt = prompt;
        this.model = model;
        this.workspace = workspace;
        this.history = history;
        this.instructions = instructions;
        this.pollTag = pollTag;
        this.callback = callback;
    }

    @Override
    public final void run() {
        OfficeActivity activity = this.activity;
        String workspace = this.workspace;
        JSONObject office = null;
        GrokReply reply = null;
        String status = null;
        try {
            // Poll start time in seconds, five seconds before the request is sent.
            long since = System.currentTimeMillis() / 1000L - 5L;
            LinkedHashMap headers = TvHelpers.grokHeaders(this.token);
            String body = TvHelpers.buildGrokRequest(this.config.label, this.prompt, this.model, workspace, (ArrayList) this.history,
                    "DorraVio on Android TV \u00b7 GrokBot Office", this.instructions);
            OfficeActivity.postJson(this.url, headers, new JSONObject(body).put("office", this.config.office).toString());
            // A one-element array that the poll fills as an out value. Its value then picks the
            // error message below.
            boolean[] flag = new boolean[1];
            String response = TvHelpers.pollGrokReply(this.instructions, this.model, workspace, since, new SettingApplier(5, this.pollTag),
                    new SettingsMigrator(3), new ClockSupplier(), new ActivityFieldMatcher(activity, workspace, 1), flag);
            // A null response leaves both reply and office null.
            if (response != null) {
                reply = TvHelpers.findReply(response, workspace);
                office = BotStore.findOfficeById(response, workspace);
            }
            // An error message is set only when no reply was found and the workspace is still the
            // activity's active one, so an answer for a workspace the user has left ends without a
            // message.
            if (reply == null && workspace.equals(activity.activeAskId)) {
                status = TvHelpers.grokErrorMessage(this.instructions, flag[0]);
            }
        } catch (HttpStatusException e) {
            int code = e.code;
            // 401 and 403 point at the key, and other codes are reported by number. For example,
            // 500 gives "The webhook answered HTTP 500.".
            status = code != 401 && code != 403 ? "The webhook answered HTTP " + e.code + "."
                    : "The webhook refused the key (HTTP " + e.code + "): check it in Settings.";
        } catch (Exception e) {
            // Any other failure, including a JSON error while building the body, is reported by
            // its exception class name.
            status = "Could not reach the webhook: " + e.getClass().getSimpleName() + ".";
        }
        activity.handler.post(new VoiceFetchTask(activity, workspace, office, reply, status, this.callback));
    }
}
