/*
 * Collects one request's parsed fields. Header names are looked up case-insensitively, and the
 * body starts as an empty byte array.
 */
package app.web;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/** Mutable holder for parsed request fields. */
public final class HttpRequest {
    public String method;
    public String path;
    public String version;
    public String host;
    public long contentLength;
    public final HashMap headers = new HashMap();
    public byte[] bodyBytes = new byte[0];
    public String body;
    public File file;

    /**
     * Lowercases the name with Locale.ROOT, so headers must be stored under lowercase keys. An
     * absent header gives "" and never null.
     */
    public final String getHeader(String name) {
        Object value = this.headers.get(name.toLowerCase(Locale.ROOT));
        return value == null ? "" : (String) value;
    }
}
