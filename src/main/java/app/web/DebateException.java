/*
 * Checked exception carrying a machine-readable code and an HTTP status next to its message.
 */
package app.web;

public final class DebateException extends Exception {
    public final String code; public final int status;
    public DebateException(String code, int status, String message) {
        super(message); this.code = code; this.status = status;
    }
}
