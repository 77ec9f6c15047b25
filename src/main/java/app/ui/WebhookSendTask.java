/*
 * Sends one question to the configured webhook, waits for the matching reply and reports the
 * outcome back to the activity. The request is posted first; TvHelpers.pollGrokReply then looks
 * for a reply using the title, question, agent id and a cutoff time, and findReply picks out the
 * reply for this agent. At the end a MultiTask carrying the reply or an error text is posted to
 * the activity's mainHandler.
 */
package app.ui;

import com.dorravio.home.GrokbotDirectActivity;

import java.util.ArrayList;
import java.util.List;

import app.decoder.SettingsMigrator;

public final class WebhookSendTask implements Runnable {
    public final GrokbotDirectActivity activity;
    public final String url;
    public final String token;
    public final String sender;
    public final String model;
    public final String question;
    public final String agentId;
    public final List history;
    public final String senderKey;
    public final String title;

    public WebhookSendTask(GrokbotDirectActivity a, String u, String t, String s, String m, String q, String agent, ArrayList hist, String title, String r) {
        this.activity = a;
        this.url = u;
        this.token = t;
        this.sender = s;
        this.model = m;
        this.question = q;
        this.agentId = agent;
        this.history = hist;
        this.title = title;
        this.senderKey = r;
    }

    @Override
    public final void run() {
        GrokbotDirectActivity activity = this.activity;
        String url = this.url;
        String token = this.token;
        String sender = this.sender;
        String model = this.model;
        String question = this.question;
        String agentId = this.agentId;
        List history = this.history;
        String title = this.title;
        String senderKey = this.senderKey;
        GrokReply reply = null;
        String errorText;
        try {
            // The cutoff is in whole seconds, five before sending: a clock of 100,000,000 ms gives
            // 100,000 - 5 = 99,995.
            long cutoff = System.currentTimeMillis() / 1000L - 5L;
            GrokbotDirectActivity.postWebhook(url, TvHelpers.grokHeaders(token),
                    TvHelpers.buildGrokRequest(sender, model, question, agentId, (ArrayList) history, "DorraVio on Android TV", title));
            // A one-element array handed to the poll; its entry afterwards selects the text from
            // grokErrorMessage.
            boolean[] result = new boolean[1];
            SettingApplier applier = new SettingApplier(5, senderKey);
            SettingsMigrator migrator = new SettingsMigrator(3);
            ClockSupplier clock = new ClockSupplier();
            ActivityFieldMatcher matcher = new ActivityFieldMatcher(activity, agentId, 0);
            String poll = TvHelpers.pollGrokReply(title, question, agentId, cutoff, applier, migrator, clock, matcher, result);
            if (poll != null) {
                reply = TvHelpers.findReply(poll, agentId);
            }

            // No error is reported when a reply was found, or when pendingRequestId differs from
            // this agent id, so a request that is no longer pending ends without a message.
            if (reply != null || !agentId.equals(activity.pendingRequestId)) {
                errorText = null;
            } else {
                errorText = TvHelpers.grokErrorMessage(title, result[0]);
            }
        } catch (HttpStatusException2 ex) {
            int sc = ex.statusCode;
            // HTTP 401 and 403 point the user to the key in Settings; any other status, such as
            // 500, gives the generic HTTP message.
            String tmp = sc != 401 && sc != 403 ? "The webhook answered HTTP " + ex.statusCode + "." : "The webhook refused the key (HTTP " + ex.statusCode + "): check it in Settings.";
            errorText = tmp;
        } catch (Exception ex) {
            // Any other failure, including one during polling, is reported by exception class name
            // only.
            errorText = "Could not reach the webhook: " + ex.getClass().getSimpleName() + ".";
        }

        // Posted after every outcome; reply and errorText are never both non-null, because an
        // error text is built only when reply is null.
        activity.mainHandler.post(new MultiTask(activity, agentId, reply, errorText, 1));
    }
}
