package app.web;

/** A rejected request, with an error code and HTTP status. */
public final class RequestException extends Exception {
    public final int httpStatus;
    public final String code;

    /**
     * code is a short machine-readable error name. message is the readable detail.
     */
    public RequestException(String code, int httpStatus, String message) {
        super(message);
        this.httpStatus = httpStatus;
        this.code = code;
    }
}
