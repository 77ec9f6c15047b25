/*
 * Callback that consumes a parsed JSON object and may fail with JSON, I/O or the app's web
 * exceptions.
 */
package app.ui;

import java.io.IOException;

import app.web.DebateException;
import app.web.PageException;
import app.web.ShiftException;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonHandler {
    void handle(JSONObject json) throws PageException, ShiftException, DebateException, IOException, JSONException;
}
