/*
 * Mutable record for one device. Both timestamps start at the construction time, and port stays -1
 * until it is assigned.
 */
package app.web;

import org.json.JSONObject;

public final class DeviceState {
    public final String id;
    public String name = "";
    public String mode = "";
    public String accent = "";
    public JSONObject state;
    public long updatedAt;
    public long createdAt;
    public int port = -1;

    public DeviceState(long now, String id) {
        this.id = id;
        this.createdAt = now;
        this.updatedAt = now;
    }
}
