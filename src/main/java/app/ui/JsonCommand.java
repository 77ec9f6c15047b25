package app.ui;

import app.web.PageException;
import app.web.ShiftException;

import org.json.JSONException;
import org.json.JSONObject;

/** Handles a JSON request and returns the JSON reply. */
public interface JsonCommand {
    /**
     * Implementations may throw any of the three; callers must handle each.
     */
    JSONObject execute(JSONObject req) throws PageException, ShiftException, JSONException;
}
