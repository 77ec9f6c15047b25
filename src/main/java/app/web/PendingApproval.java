package app.web;

import java.util.List;

/**
 * An access request from a browser waiting for an answer on the TV. The
 * answer is set from another thread while the HTTP worker polls for it.
 */
public final class PendingApproval {
    public final String clientAddress; // only this client may poll it
    public final String deviceName;
    public final long expiresAt;
    public final List options; // answer choices; the answer's index decides the scope
    public volatile String answer; // the chosen option, null while open

    public PendingApproval(String clientAddress, String deviceName, long expiresAt, List options) {
        this.clientAddress = clientAddress;
        this.deviceName = deviceName;
        this.expiresAt = expiresAt;
        this.options = options;
    }
}
