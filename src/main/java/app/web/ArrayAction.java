package app.web;

import org.json.JSONArray;
import org.json.JSONObject;

/** An operation that works on the home state and its widget list. */
public interface ArrayAction {
    /**
     * The array is the widget list that the action reads and edits.
     */
    JSONObject perform(JSONObject state, JSONArray array) throws PageException, org.json.JSONException;
}
