package app.ui;

/**
 * Outcome of a light-bridge request: value holds the result (a Hue username) or is null on
 * failure, and error then says why. kind tells which request made it; pairing uses 2.
 */
public final class StatusResult {
    public final int kind;
    public final Object value;
    public final String error;

    public StatusResult(int kind, Object value, String error) {
        this.kind = kind;
        this.value = value;
        this.error = error;
    }
}
