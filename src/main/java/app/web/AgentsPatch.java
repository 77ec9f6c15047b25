/*
 * Writes the given agents object and its timestamp into the root's "link" object, creating that
 * object when the root lacks it; earlier values under both keys are overwritten.
 */
package app.web;

import app.config.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class AgentsPatch implements JsonPatch {
    public final JSONObject agents;
    public final long agentsAt;

    public AgentsPatch(JSONObject agents, long agentsAt) {
        this.agents = agents; this.agentsAt = agentsAt;
    }

    @Override
    public void apply2(JSONObject root) throws JSONException {
        // An existing link object is reused so its other keys survive.
        JSONObject link = root.optJSONObject("link");
        if (link == null) link = Utils.createChildObject("link", root);
        link.put("agents", agents).put("agentsAt", agentsAt);
    }
}
