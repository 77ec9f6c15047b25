/*
 * Receives a JSON array payload; the receiver may throw PageException or JSONException.
 */
package app.ui;

import org.json.JSONArray;
import org.json.JSONException;

import app.web.PageException;

public interface JsonArrayCallback {

    void deliver(JSONArray payload) throws PageException, JSONException;
}
