/*
 * Common contract for edits applied to a shared root state object.
 */
package app.web;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonPatch { void apply2(JSONObject state) throws PageException, ShiftException, DebateException, IOException, JSONException; }
