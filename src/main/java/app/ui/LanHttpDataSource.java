/*
 * Fetches one plain-http resource from a literal LAN address by sending a hand-built HTTP/1.1 GET
 * on a raw socket. The open method a checks the URI, calls q, connects, sends the request with an
 * optional Range header and parses the status and headers. It then skips a leading span if the
 * server ignored Range, sets remaining and calls r. m reads at most remaining bytes and calls o
 * after each read. close releases the socket and calls p only if one was open; chunked bodies and
 * statuses other than 200 or 206 fail the open.
 */
package app.ui;

import android.net.Uri;

import app.web.ShiftUtil;
import app.config.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Minimal HTTP/1.1 GET data source limited to hosts on the local network. */
public final class LanHttpDataSource extends s.c_2 {
    /**
     * Read timeout for the socket; the connect itself uses a fixed 10-second limit.
     */
    public final int timeoutMs;
    public Uri uri;
    public Socket socket;
    public BufferedInputStream input;
    /**
     * Bytes still to return, or -1 when neither a requested count nor Content-Length is known; m
     * reports end once this reaches 0.
     */
    public long remaining;

    public LanHttpDataSource(int timeoutMs) {
        super(true);
        this.timeoutMs = timeoutMs;
    }

    public static boolean isLanHttpUri(Uri u) {
        return u != null && "http".equals(u.getScheme()) && isLanAddress(u.getHost());
    }

    /** Accepts only literal site-local, link-local or unique-local (fc00::/7) addresses. */
    public static boolean isLanAddress(String host) {
        if (host == null) return false;
        // Only digit-and-dot or colon-containing literals reach getByName, so a name such as
        // nas.local is refused without a DNS lookup.
        if (!host.matches("[0-9.]+") && !host.contains(":")) return false;
        try {
            InetAddress a = InetAddress.getByName(host);
            byte[] b = a.getAddress();
            // Addresses that isCarrierNat flags are accepted exactly when ShiftUtil.enabled is
            // set, ahead of the other tests.
            if (ShiftUtil.isCarrierNat(a)) return ShiftUtil.enabled;
            // Masking the first byte with 0xfe matches both 0xfc and 0xfd, so fd12::1 passes as
            // unique-local; the 16-byte length limits this test to IPv6.
            return a.isSiteLocalAddress() || a.isLinkLocalAddress()
                    || b.length == 16 && (b[0] & 0xfe) == 0xfc;
        } catch (IOException e) { return false; }
    }

    @Override
    public long a(s.k_2 spec) throws IOException {
        uri = spec.a;
        if (!isLanHttpUri(uri)) throw new IOException("not a LAN address");
        q();
        int port = uri.getPort() > 0 ? uri.getPort() : 80;
        socket = new Socket();
        socket.setTcpNoDelay(true);
        socket.connect(new InetSocketAddress(InetAddress.getByName(uri.getHost()), port), 10000);
        socket.setSoTimeout(timeoutMs);

        String path = uri.getEncodedPath();
        if (path == null || path.isEmpty()) path = "/";
        if (uri.getEncodedQuery() != null) path += "?" + uri.getEncodedQuery();
        StringBuilder req = new StringBuilder();
        req.append("GET ").append(path).append(" HTTP/1.1\r\n")
                .append("Host: ").append(uri.getEncodedAuthority()).append("\r\n")
                .append("User-Agent: DorraVio\r\n")
                .append("Connection: close\r\n");
        // spec.f and spec.g are read as start offset and byte count, with -1 meaning to the end;
        // e.g. 100 and 50 give bytes=100-149, and 100 and -1 give bytes=100-.
        long pos = spec.f, len = spec.g;
        if (pos > 0 || len != -1) {
            req.append("Range: bytes=").append(pos).append('-');
            if (len != -1) req.append(pos + len - 1);
            req.append("\r\n");
        }
        req.append("\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        input = new BufferedInputStream(socket.getInputStream(), 65536);

        String[] statusLine = readLine().split(" ");
        // A missing status code, or one that is not three digits, becomes 0 and is rejected below.
        int status = statusLine.length > 1 && statusLine[1].matches("\\d{3}")
                ? Integer.parseInt(statusLine[1]) : 0;
        long contentLength = -1;
        boolean chunked = false;
        for (;;) {
            String h = readLine();
            // readLine also returns empty text at end of stream, so a truncated header block ends
            // this loop.
            if (h.isEmpty()) break;
            int colon = h.indexOf(':');
            if (colon <= 0) continue;
            String key = h.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = h.substring(colon + 1).trim();
            // The 18-digit limit keeps parseLong clear of overflow; longer values leave the length
            // unknown.
            if (key.equals("content-length") && value.matches("\\d{1,18}")) contentLength = Long.parseLong(value);
            if (key.equals("transfer-encoding") && !value.equalsIgnoreCase("identity")) chunked = true;
        }
        if (status != 200 && status != 206) throw new IOException(Utils.appendInt(status, "HTTP "));
        if (chunked) throw new IOException("chunked body");
        // The server may ignore Range and answer 200; skip the leading bytes locally.
        if (status == 200 && pos > 0) {
            // E.g. start 1000 with a 200 and Content-Length 5000 skips 1000 bytes and leaves 4000;
            // a skip that returns zero fails with short body.
            long left = pos;
            while (left > 0) {
                long n = input.skip(left);
                if (n <= 0) throw new IOException("short body");
                left -= n;
            }
            if (contentLength != -1) contentLength -= pos;
        }
        // A requested count takes precedence over Content-Length.
        remaining = len != -1 ? len : contentLength;
        r(spec);
        return remaining;
    }

    public String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        for (;;) {
            int c = input.read();
            // Reads byte by byte, drops CR and ends at LF or end of stream; each byte becomes one
            // char, and a line over 8192 chars fails.
            if (c == -1 || c == '\n') return line.toString();
            if (c != '\r') line.append((char) c);
            if (line.length() > 8192) throw new IOException("header too long");
        }
    }

    @Override
    public int m(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining == 0) return -1;
        // The cast stays in int range because the value never exceeds length.
        int n = remaining == -1 ? length : (int) Math.min(length, remaining);
        int read = input.read(buffer, offset, n);
        if (read < 0) return -1;
        if (remaining != -1) remaining -= read;
        o(read);
        return read;
    }

    @Override
    public Uri e() { return uri; }

    @Override
    public void close() throws IOException {
        // The fields are cleared even if close throws, and p runs only when a socket was open, so
        // a second close does nothing more.
        boolean was = socket != null;
        try {
            if (socket != null) socket.close();
        } finally {
            socket = null;
            input = null;
            if (was) p();
        }
    }
}
