/*
 * Checked exception pairing a machine-readable code and HTTP status with its message.
 */
package app.web;

public final class ShiftException extends Exception {
    public final String code; public final int status;
    public ShiftException(String code, int status, String message) {
        super(message); this.code = code; this.status = status;
    }
}
