package app.web;

import org.json.JSONObject;

/** An operation on the state at the given time. */
public interface TimedAction {
    /**
     * ShiftCommand compares now with epoch-millisecond times.
     */
    JSONObject run(JSONObject state, long now) throws ShiftException, org.json.JSONException;
}
