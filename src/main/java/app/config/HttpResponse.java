package app.config;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/** One HTTP response of the link server on port 47800: status, content type, body bytes and extra headers. */
public final class HttpResponse {
    public final int status;
    public final String contentType;
    public final byte[] body;
    public final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    // Set when the connection ends after this response.
    public boolean closeConnection;

    /** A JSON reply; a null body sends no content. */
    public HttpResponse(int status, JSONObject json) {
        this(status, "application/json; charset=utf-8",
                json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public HttpResponse(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body == null ? new byte[0] : body;
    }
}
