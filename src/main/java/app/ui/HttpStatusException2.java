package app.ui;

/** Errore HTTP che porta con sé lo status code. */
public final class HttpStatusException2 extends Exception {
    /**
     * WebhookSendTask reads 401 and 403 as a refused key.
     */
    public final int statusCode;
    public HttpStatusException2(int code) { super("HTTP " + code); statusCode = code; }
}
