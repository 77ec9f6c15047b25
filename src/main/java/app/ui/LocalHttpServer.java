/*
 * Serves a small HTTP game pad for the arcade screen and turns its requests into up to two player
 * seats and button presses. readRequestLine and writeResponse handle the wire format of one
 * request, and route maps the path and query to a response. assignSeat keeps seatsByPlayer and
 * lastSeenByPlayer in step under the object's lock. Seat changes and presses reach the
 * ArcadeActivity through runOnUiThread, so they run on its main thread. The random code names the
 * pad page path and must also be sent as parameter c on every other request.
 */
package app.ui;

import android.content.res.AssetManager;

import app.decoder.ActionCallback;

import com.dorravio.home.ArcadeActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class LocalHttpServer {
    public final AssetManager assets;
    public final ActionCallback arcade;
    /**
     * Eight characters drawn in the constructor; route compares it with the page path and the c
     * parameter.
     */
    public final String code;
    public ServerSocket serverSocket;
    public ExecutorService executor;
    public String pairingCode;
    /**
     * Maps a player id to seat 1 or 2; assignSeat never hands out any other seat.
     */
    public final HashMap seatsByPlayer;
    /**
     * Maps each seated player id to the time of its last request in milliseconds. assignSeat
     * writes it whenever it returns a seat, so every key in seatsByPlayer has an entry here.
     */
    public final HashMap lastSeenByPlayer;
    public static final HashSet validButtons = new HashSet(Arrays.asList(new String[]{"up", "down", "left", "right", "ok", "back"}));

    /**
     * Returns only the first line and reads past the headers up to the blank line; it returns null
     * if the stream ends before any newline. Byte 10 is a newline, and trim drops the carriage
     * return of a CRLF ending.
     */
    public static String readRequestLine(InputStream stream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        String firstLine = null;
        int i = 0;
        while (true) {
            int read = stream.read();
            if (read < 0) {
                return firstLine;
            }
            int next = i + 1;
            // Caps the bytes handled at 8192: the next byte read after that ends the call with
            // whatever first line was found.
            if (i >= 8192) {
                return firstLine;
            }
            if (read == 10) {
                String line = byteArrayOutputStream.toString("ISO-8859-1").trim();
                byteArrayOutputStream.reset();
                if (firstLine == null) {
                    firstLine = line;
                } else if (line.isEmpty()) {
                    return firstLine;
                }
            } else {
                byteArrayOutputStream.write(read);
            }
            i = next;
        }
    }

    /**
     * Writes the status line and headers in ISO-8859-1, then the body. The reason text is OK below
     * 300 and Error otherwise, so 204 gives 204 OK and 409 gives 409 Error.
     */
    public static void writeResponse(OutputStream stream, ListEntry2 response) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ");
        int status = response.status;
        sb.append(status);
        sb.append(" ");
        sb.append(status < 300 ? "OK" : "Error");
        sb.append("\r\nContent-Type: ");
        sb.append(response.contentType);
        sb.append("\r\nContent-Length: ");
        byte[] body = response.body;
        sb.append(body.length);
        sb.append("\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n");
        stream.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        stream.write(body);
        stream.flush();
    }

    /**
     * Splits at the first '?' and decodes each name=value pair; a pair without '=' maps to an
     * empty value and a later duplicate overwrites an earlier one. Checks then run in order: pad
     * page, c code, player id i, then /hello or /k. Because the id check comes first, a right code
     * with no id gets 400 even on an unknown path.
     */
    public final ListEntry2 route(String urlPath) {
        String query;
        int indexOf = urlPath.indexOf(63);
        if (indexOf >= 0) {
            String path = urlPath.substring(0, indexOf);
            query = urlPath.substring(indexOf + 1);
            urlPath = path;
        } else {
            query = "";
        }
        HashMap params = new HashMap();
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                int separator = pair.indexOf(61);
                String rawName = separator < 0 ? pair : pair.substring(0, separator);
                try {
                    String name = URLDecoder.decode(rawName, "UTF-8");
                    params.put(name, separator < 0 ? "" : URLDecoder.decode(pair.substring(separator + 1), "UTF-8"));
                }
                catch (Exception ignored) {
                    // malformed parameters are skipped
                }
            }
        }
        // The pad page path carries the code itself, so this request needs no c parameter.
        if (urlPath.equals("/p/" + code)) {
            try {
                InputStream open = this.assets.open("games/pad.html");
                ListEntry2 result;
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = open.read(buffer)) > 0) {
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                    byte[] page = byteArrayOutputStream.toByteArray();
                    result = new ListEntry2(200, "text/html; charset=utf-8", page);
                }
                catch (Throwable th) {
                    if (open != null) {
                        try {
                            open.close();
                        }
                        catch (Throwable closeError) {
                            th.addSuppressed(closeError);
                        }
                    }
                    throw th;
                }
                if (open != null) {
                    open.close();
                }
                return result;
            }
            catch (Exception ignored) {
                byte[] body = "no page".getBytes();
                return new ListEntry2(500, "text/plain", body);
            }
        }
        if (!this.code.equals(params.get("c"))) {
            byte[] body = "wrong code".getBytes();
            return new ListEntry2(403, "text/plain", body);
        }
        String playerId = (String) params.get("i");
        // Ids of 1 to 40 characters are accepted; a missing, empty or longer id gives 400.
        if (playerId != null && !playerId.isEmpty() && playerId.length() <= 40) {
            if (urlPath.equals("/hello")) {
                // Also refreshes this player's last-seen time; seat 0 in the reply means both
                // seats are taken.
                int seat = assignSeat(playerId);
                try {
                    byte[] body = new JSONObject().put("p", seat).toString().getBytes(StandardCharsets.UTF_8);
                    return new ListEntry2(200, "application/json", body);
                }
                catch (Exception ignored) {
                    byte[] body = "json".getBytes();
                    return new ListEntry2(500, "text/plain", body);
                }
            }
            if (urlPath.equals("/k")) {
                String button = (String) params.get("k");
                if (button == null || !validButtons.contains(button)) {
                    byte[] body = "key".getBytes();
                    return new ListEntry2(400, "text/plain", body);
                }
                int seat = assignSeat(playerId);
                if (seat == 0) {
                    byte[] body = "two players already".getBytes();
                    return new ListEntry2(409, "text/plain", body);
                }
                ActionCallback callback = this.arcade;
                ((ArcadeActivity) callback.activity).runOnUiThread(new TaskDispatcher2(callback, button, seat, 1));
                return new ListEntry2(204, "text/plain", new byte[0]);
            }
            byte[] body = "not found".getBytes();
            return new ListEntry2(404, "text/plain", body);
        }
        byte[] body = "no id".getBytes();
        return new ListEntry2(400, "text/plain", body);
    }

    /**
     * Drops every other player idle for more than 45000 ms, then keeps the caller's seat or gives
     * it the lowest free seat, returning 0 when both are taken. Example: with A in seat 1 and B in
     * seat 2, C gets 0; if A was last seen 50 s ago, A is dropped and C gets seat 1.
     */
    public final synchronized int assignSeat(String playerId) {
        long now = System.currentTimeMillis();
        boolean changed = false;
        // drop players that have not been seen for 45 seconds
        for (Iterator iterator = new ArrayList(this.seatsByPlayer.keySet()).iterator(); iterator.hasNext(); ) {
            String other = (String) iterator.next();
            if (!other.equals(playerId) && now - ((Long) this.lastSeenByPlayer.get(other)).longValue() > 45000) {
                this.seatsByPlayer.remove(other);
                this.lastSeenByPlayer.remove(other);
                changed = true;
            }
        }
        Integer seat = (Integer) this.seatsByPlayer.get(playerId);
        if (seat == null) {
            for (int i = 1; i <= 2 && seat == null; i++) {
                if (!this.seatsByPlayer.containsValue(Integer.valueOf(i))) {
                    seat = Integer.valueOf(i);
                }
            }
            if (seat != null) {
                this.seatsByPlayer.put(playerId, seat);
                changed = true;
            }
        }
        if (seat != null) {
            this.lastSeenByPlayer.put(playerId, Long.valueOf(now));
        }
        // Only a dropped player or a new seat sends the sorted seat list to the arcade; a repeat
        // request from a seated player sends nothing.
        if (changed) {
            ActionCallback callback = this.arcade;
            ArrayList seats = sortedSeats();
            ((ArcadeActivity) callback.activity).runOnUiThread(new TaskRunnable2(1, callback, seats));
        }
        return seat != null ? seat.intValue() : 0;
    }

    /**
     * Returns the taken seat numbers in ascending order, e.g. [2] when only seat 2 is held.
     */
    public final synchronized ArrayList sortedSeats() {
        ArrayList seats;
        seats = new ArrayList(this.seatsByPlayer.values());
        Collections.sort(seats);
        return seats;
    }

    public LocalHttpServer(AssetManager assetManager, ActionCallback callback) {
        // The code is 8 SecureRandom picks from a 31-character alphabet that leaves out i, l, o, 0
        // and 1.
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        }
        String generated = sb.toString();
        this.seatsByPlayer = new HashMap();
        this.lastSeenByPlayer = new HashMap();
        this.assets = assetManager;
        this.arcade = callback;
        this.code = generated;
    }
}
