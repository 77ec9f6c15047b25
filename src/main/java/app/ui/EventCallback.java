/*
 * Receives a named event together with its JSON payload.
 */
package app.ui;

import org.json.JSONObject;

public interface EventCallback {
    void onEvent(String event, JSONObject payload);
}
