package app.ui;

import app.config.Utils;

/** Carries an HTTP error status code. */
public final class HttpStatusException extends Exception {
        public final int code;

        public HttpStatusException(int code) {
            // The numeric code is kept as a field alongside the message text.
            super(Utils.appendInt(code, "HTTP "));
            this.code = code;
        }

    }
