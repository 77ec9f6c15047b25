package app.web;

import org.json.JSONObject;

/** A page-layout edit applied to the home page tree; throws {@link PageException} for a rejection. */
public interface PageMutation {
    /**
     * There is no return value, so any result must be passed back another way.
     */
    void handle(JSONObject home) throws PageException, org.json.JSONException;
}
