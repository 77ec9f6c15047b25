/*
 * Opens a WebSocket to the Home Assistant server over a plain or TLS socket, does the upgrade
 * handshake by hand, then runs a message loop that authenticates with the client's token and
 * subscribes to state changes for a fixed list of entity IDs. readMessage reassembles incoming
 * frames and answers pings, and sendText frames outgoing text; both write under the instance lock.
 * Each state change becomes a small JSON object posted to the UI handler. disconnect may run on
 * another thread: it sets closed and closes the shared socket, which unblocks the reads in run.
 */
package app.homeassistant;

import app.ui.CueTimeline;
import app.ui.TextUpdateRunnable;
import app.ui.UiHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** HA WebSocket 推送 (subscribe_entities)。纯 java.net，自行完成 RFC6455 握手。
 *  只用部分 entity_ids —— 绝非 subscribe_events 全事件。 */
public final class HaSocket implements Runnable {
  public final HaClient client;
  public final JSONArray entityIds;
  public final CueTimeline listener;
  /**
   * Set by disconnect from any thread; run checks it after connecting and between messages, and
   * uses it to stay silent about the exception a forced close causes.
   */
  public volatile boolean closed;
  /**
   * Published only after connect succeeds, so disconnect can close a socket that run is blocked
   * on.
   */
  public volatile Socket socket;
  public final SecureRandom random = new SecureRandom();

  public HaSocket(HaClient client, JSONArray entityIds, CueTimeline listener) {
    this.client = client;
    this.entityIds = entityIds;
    this.listener = listener;
  }

  @Override
  public void run() {
    try {
      URI uri = new URI(client.webSocketUrl());
      boolean secure = "wss".equals(uri.getScheme());
      int port = uri.getPort() > 0 ? uri.getPort() : secure ? 443 : 80;
      Socket s = secure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
      s.connect(new InetSocketAddress(uri.getHost(), port), 4000);
      // A read that waits 70 s without data throws SocketTimeoutException, which ends the loop and
      // reaches errorCode.
      s.setSoTimeout(70000);
      socket = s;
      // If disconnect ran before the socket was published it found null; returning here still goes
      // through finally, whose disconnect now closes s.
      if (closed) return;
      if (secure) {
        SSLSocket ssl = (SSLSocket) s;
        ssl.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(uri.getHost(), ssl.getSession())) {
          throw new SSLPeerUnverifiedException("hostname " + uri.getHost());
        }
      }
      OutputStream out = s.getOutputStream();
      InputStream in = s.getInputStream();
      // 握手
      byte[] key = new byte[16];
      // RFC 6455 requires a random 16-byte nonce, sent Base64-encoded as 24 characters.
      random.nextBytes(key);
      String keyStr = base64Encode(key);
      String hostHeader = uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
      out.write(("GET " + uri.getRawPath() + " HTTP/1.1\r\n"
          + "Host: " + hostHeader + "\r\n"
          + "Upgrade: websocket\r\nConnection: Upgrade\r\n"
          + "Sec-WebSocket-Key: " + keyStr + "\r\n"
          + "Sec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      out.flush();
      String status = readHeaderLine(in);
      // Anything other than a 101 Switching Protocols status aborts with the status line in the
      // message.
      if (!status.contains(" 101")) throw new Exception("upgrade " + status);
      // Skips the rest of the response headers; readHeaderLine drops CR, so the blank CRLF line
      // comes back as "", and EOF also returns "" and ends the loop.
      while (!readHeaderLine(in).isEmpty()) { }
      int nextId = 1;
      // 消息循环
      while (!closed) {
        String text = readMessage(in, out);
        if (text == null) break;
        JSONObject msg = new JSONObject(text);
        String type = msg.optString("type");
        // The server sends auth_required first, the client answers with the token, and only after
        // auth_ok is the subscription sent.
        if ("auth_required".equals(type)) {
          sendText(out, new JSONObject()
              .put("type", "auth").put("access_token", client.token).toString());
        } else if ("auth_invalid".equals(type)) {
          break;
        } else if ("auth_ok".equals(type)) {
          sendText(out, new JSONObject().put("id", nextId++)
              .put("type", "subscribe_entities").put("entity_ids", entityIds).toString());
        } else if ("event".equals(type)) {
          dispatchStateChanges(msg.optJSONObject("event"), listener);
        } else if ("result".equals(type) && !msg.optBoolean("success", true)) {
          break; // 订阅被拒
        }
      }
    } catch (Exception e) {
      // 主动关闭时不归类错误
      if (closed) return;
      HaClient.errorCode(e);
    } finally {
      // Runs after every exit, including the early returns, so the socket is always closed and the
      // listener always told.
      disconnect();
      listener.postSubtitleUpdate();
    }
  }

  /** 解码 subscribe_entities 增量流（a=新增，c 中的 +=变更）。 */
  public static void dispatchStateChanges(JSONObject event, CueTimeline listener) throws JSONException {
    if (event == null) return;
    // In bucket "a" each value is the full state; in "c" only its "+" part holds new values.
    // Example: {"c":{"light.x":{"+":{"s":"on"}}}} posts {"state":"on"} for light.x, while a change
    // without "s" posts nothing.
    for (String bucket : new String[]{"a", "c"}) {
      JSONObject entities = event.optJSONObject(bucket);
      if (entities == null) continue;
      Iterator<String> keys = entities.keys();
      while (keys.hasNext()) {
        String entityId = keys.next();
        JSONObject item = entities.optJSONObject(entityId);
        if (item == null) continue;
        JSONObject newState = "c".equals(bucket) ? item.optJSONObject("+") : item;
        if (newState == null || !newState.has("s")) continue;
        JSONObject st = new JSONObject().put("state", newState.optString("s"));
        JSONObject attr = newState.optJSONObject("a");
        if (attr != null) {
          // Unit and name are added only when non-empty, using the same keys toEntityJson
          // produces.
          if (!attr.optString("unit_of_measurement").isEmpty())
            st.put("unit", attr.optString("unit_of_measurement"));
          if (!attr.optString("friendly_name").isEmpty())
            st.put("name", attr.optString("friendly_name"));
        }
        // 交给主线程更新界面
        UiHelpers.mainHandler.post(new TextUpdateRunnable((Map) listener.timeline, entityId,
            (Map) listener.eventTimes, st, 1));
      }
    }
  }

  public void disconnect() {
    // Safe to call more than once; closing the socket makes a blocked read in run fail, and run
    // then sees closed and returns quietly.
    closed = true;
    Socket s = socket;
    if (s != null) {
      try { s.close(); } catch (Exception ignored) { }
    }
  }

  /**
   * Server frames are read as unmasked, so no mask key is parsed. Returns null on EOF or a close
   * frame; otherwise appends data frames until one has FIN set. Example: length byte 126 followed
   * by 0x01 0x2C gives a 300-byte payload.
   */
  public String readMessage(InputStream in, OutputStream out) throws Exception {
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    while (true) {
      int b0 = in.read(), b1 = in.read();
      if (b0 < 0 || b1 < 0) return null;
      int opcode = b0 & 0x0f;
      long len = b1 & 0x7f;
      if (len == 126) {
        len = (in.read() << 8) | in.read();
      } else if (len == 127) {
        len = 0;
        for (int i = 0; i < 8; i++) len = (len << 8) | in.read();
      }
      // Caps a single frame and the whole reassembled message at 4 MiB.
      if (len > 4 * 1024 * 1024 || payload.size() + len > 4 * 1024 * 1024) {
        throw new Exception("too_large");
      }
      byte[] data = new byte[(int) len];
      int off = 0;
      while (off < data.length) {
        int n = in.read(data, off, data.length - off);
        if (n < 0) return null;
        off += n;
      }
      // The close payload has already been consumed; the frame only ends the stream.
      if (opcode == 0x8) return null;                  // close
      if (opcode == 0x9) {                             // ping → pong
        ByteArrayOutputStream pong = new ByteArrayOutputStream();
        pong.write(0x8a);
        // 0x8a is FIN plus the pong opcode; the ping data is echoed under a fresh mask, as client
        // frames must be masked.
        pong.write(0x80 | data.length);
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        pong.write(mask);
        for (int i = 0; i < data.length; i++) pong.write(data[i] ^ mask[i & 3]);
        // Locks on this so a pong is not interleaved with a frame sendText writes from another
        // thread.
        synchronized (this) {
          out.write(pong.toByteArray());
          out.flush();
        }
        continue;
      }
      if (opcode == 0xA) continue;                     // pong
      payload.write(data);
      if ((b0 & 0x80) != 0) break;                     // FIN
    }
    return new String(payload.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * Builds one final text frame (0x81) with the mask bit set. Example: a 300-byte message gets
   * header 0x81, 0xFE, 0x01, 0x2C, then the 4-byte mask and the masked bytes.
   */
  public void sendText(OutputStream out, String text) throws IOException {
    byte[] data = text.getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    frame.write(0x81);
    if (data.length < 126) {
      frame.write(0x80 | data.length);
    } else if (data.length < 65536) {
      frame.write(0x80 | 126);
      frame.write(data.length >> 8);
      frame.write(data.length);
    } else {
      frame.write(0x80 | 127);
      // The 64-bit length is written big-endian, most significant byte first.
      for (int i = 7; i >= 0; i--) frame.write((int) ((long) data.length >> (8 * i)));
    }
    byte[] mask = new byte[4];
    random.nextBytes(mask);
    frame.write(mask);
    // Each byte is XORed with mask[i % 4], as RFC 6455 specifies.
    for (int i = 0; i < data.length; i++) frame.write(data[i] ^ mask[i & 3]);
    synchronized (this) {
      out.write(frame.toByteArray());
      out.flush();
    }
  }

  /**
   * Reads bytes up to LF or EOF and drops CR, mapping each byte straight to a char; lines over
   * 8192 chars throw.
   */
  public static String readHeaderLine(InputStream in) throws Exception {
    StringBuilder line = new StringBuilder();
    while (true) {
      int b = in.read();
      if (b < 0 || b == '\n') break;
      if (b != '\r') line.append((char) b);
      if (line.length() > 8192) throw new Exception("header too long");
    }
    return line.toString();
  }

  /**
   * Standard Base64 with padding, three input bytes to four characters. Example: 16 bytes form six
   * groups; the last holds one byte and gets "==", giving 24 characters.
   */
  public static String base64Encode(byte[] input) {
    final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < input.length; i += 3) {
      int n = (input[i] & 0xff) << 16;
      if (i + 1 < input.length) n |= (input[i + 1] & 0xff) << 8;
      if (i + 2 < input.length) n |= (input[i + 2] & 0xff);
      out.append(alphabet.charAt((n >> 18) & 63));
      out.append(alphabet.charAt((n >> 12) & 63));
      out.append(i + 1 < input.length ? alphabet.charAt((n >> 6) & 63) : '=');
      out.append(i + 2 < input.length ? alphabet.charAt(n & 63) : '=');
    }
    return out.toString();
  }
}
