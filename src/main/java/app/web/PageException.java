/*
 * Carries a page or widget validation failure as an HTTP-style status, a short error code, a
 * message and optional conflict details.
 */
package app.web;

import org.json.JSONArray;

/** Structured page and widget validation failure, carrying a status code. */
public final class PageException extends Exception {
    public final int statusCode;
    public final String errorCode;
    public final JSONArray conflicts;

    /**
     * Defaults the status to 400 with no conflicts.
     */
    public PageException(String errorCode, String message) {
        this(400, errorCode, message, null);
    }

    public PageException(int statusCode, String errorCode, String message, JSONArray conflicts) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.conflicts = conflicts;
    }
}
