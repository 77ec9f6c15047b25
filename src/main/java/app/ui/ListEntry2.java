package app.ui;

/** One reply of the gamepad server: status, content type and body bytes. */
public final class ListEntry2 {
    public final int status;
    public final String contentType;
    public final byte[] body;

    public ListEntry2(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }
}
