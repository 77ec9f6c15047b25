package app.web;

/** A paired PC as kept in files/link.json: id, name, its pairing key, and when and where it was last seen. */
public final class PairedClient {
    public final String id;
    public final String name;
    public final byte[] token;
    public final long pairedAt;
    // Seconds.
    public long lastSeen;
    public String lastAddress;
    // The PC's user name, when it gave one at pairing.
    public String user;

    public PairedClient(String id, String name, byte[] token, long pairedAt, long lastSeen, String lastAddress) {
        this.id = id;
        this.name = name;
        this.token = token;
        this.pairedAt = pairedAt;
        this.lastSeen = lastSeen;
        this.lastAddress = lastAddress;
    }
}
