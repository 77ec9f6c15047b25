/*
 * Holds one API key's metadata. Identity and creation fields are fixed at construction, while the
 * level bounds, expiry days and last-use time are volatile and can change later; they start at
 * "alert", "info", 90 and the given lastUsed.
 */
package app.web;

import org.json.JSONObject;

public final class ApiKey {
    public final String id;
    public final String name;
    public final String scope;
    public volatile String maxLevel = "alert";
    public volatile String minLevel = "info";
    public volatile int expireDays = 90;
    public final String createdBy;
    public final long created;
    public volatile long lastUsed;

    public ApiKey(String id, String name, String scope, String createdBy, long created,
            long lastUsed) {
        this.id = id; this.name = name; this.scope = scope; this.createdBy = createdBy;
        this.created = created; this.lastUsed = lastUsed;
    }

    /**
     * A lastUsed of 0 is written as JSON null, and createdBy is left out of the JSON.
     */
    public final JSONObject toJson() throws org.json.JSONException {
        return new JSONObject().put("id", id).put("name", name).put("scope", scope)
            .put("maxLevel", maxLevel).put("minLevel", minLevel).put("expireDays", expireDays)
            .put("created", created)
            .put("lastUsed", lastUsed == 0 ? JSONObject.NULL : (Object) (Long) lastUsed);
    }
}
