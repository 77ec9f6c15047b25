/*
 * Sends events over one socket. sendEvent numbers each event with the next sequence value and
 * HMACs the JSON body with the session key. It sends "tag body" as one text frame through
 * writeFrame. Both are synchronized on the session, so frames from different threads never
 * interleave.
 */
package app.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** One live WebSocket session that pushes HMAC-signed events. */
public final class WebSocketSession {
    public final String token;
    public final byte[] key;
    public final Socket socket;
    public final OutputStream output;
    public volatile boolean closed;
    public long sequence;
    public long lastSent;

    public WebSocketSession(String token, byte[] key, Socket socket, OutputStream output) {
        this.token = token;
        this.key = key;
        this.socket = socket;
        this.output = output;
    }

    /**
     * Sends a single final frame (FIN bit 0x80) with no mask. The length takes 1, 3 or 9 bytes.
     * For example, a 300-byte payload gives 126, 0x01, 0x2C.
     */
    public final synchronized void writeFrame(int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 10);
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >>> 8);
            frame.write(payload.length & 255);
        } else {
            frame.write(127);
            // The 64-bit length is written big-endian.
            for (int shift = 7; shift >= 0; shift--) {
                frame.write((int) (((long) payload.length >>> (8 * shift)) & 255));
            }
        }
        frame.write(payload, 0, payload.length);
        output.write(frame.toByteArray());
        output.flush();
    }

    /** Send one server-push event with a per-session monotonic seq. */
    public final synchronized void sendEvent(String type, JSONObject data) throws IOException {
        if (closed) throw new IOException("closed");
        // The sequence rises before the write, so the first event carries 1. A failed write still
        // uses up its number.
        sequence++;
        // A null data is sent as an empty object.
        String body = "{\"seq\":" + sequence + ",\"type\":" + JSONObject.quote(type)
                + ",\"data\":" + (data == null ? "{}" : data.toString()) + "}";
        String tag = CryptoUtil.encodeBase64Url(CryptoUtil.hmacSha256(key, body.getBytes(StandardCharsets.UTF_8)));
        writeFrame(0x1, (tag + " " + body).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Not synchronized, so it can run while a send holds the lock. closed is set first, so later
     * sendEvent calls fail fast.
     */
    public final void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
