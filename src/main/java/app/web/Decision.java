package app.web;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** One question with fixed choices, pending until answered or expired. */
public final class Decision {
    /**
     * choices is stored as given, not copied.
     */
    public Decision(String id, String agent, String scope, String question, ArrayList choices,
            long expiresAt) {
        this.id=id; this.agent=agent; this.scope=scope; this.question=question;
        this.choices=choices; this.expiresAt=expiresAt; }

    public final String id, agent, scope, question;
    public volatile String answer;     /* null until answered */
    public final List choices;
    public String title = "", detail = "";
    public final long expiresAt;      /* absolute ms */

    public final JSONObject toJson(long now) throws org.json.JSONException {
        // expires is in seconds, so an expiresAt of 90,000 ms is written as 90.
        return new JSONObject().put("id", id).put("state", stateAt(now))
            .put("answer", answer == null ? JSONObject.NULL : answer).put("question", question)
            .put("choices", new JSONArray(choices)).put("expires", expiresAt / 1000L);
    }

    /** The state is computed from the answer and the expiry time, not stored. */
    public final String stateAt(long now) {
        // An answer wins over expiry, and a decision is already expired at exactly expiresAt.
        return answer != null ? "answered" : now >= expiresAt ? "expired" : "pending";
    }
}
