/*
 * A stand-in for the device's own ADB daemon (adbd) on 127.0.0.1:5555, the address the app's
 * TvHelpers.openAdbConnection uses, for runs on this machine. It speaks the ADB wire protocol:
 * CNXN, then AUTH with a random token; a signature (AUTH 2) is checked against the public keys it
 * has accepted, an unknown host's public key (AUTH 3) is accepted when acceptKeys is set (the user
 * tapping "allow" on the TV) and kept, and the connection is confirmed with CNXN. Each OPEN
 * "shell:<command>" runs against a small device table (packages with enabled state and HOME
 * activity, the preferred HOME activity, secure settings) and is answered with OKAY, WRTE, CLSE.
 * Commands: pm list packages -d [filter], pm enable|disable-user --user 0 <pkg>,
 * cmd package resolve-activity --brief ... -c android.intent.category.HOME [pkg],
 * cmd package set-home-activity --user 0 <component>, settings get|put secure <key> [value],
 * am start -a android.intent.action.MAIN -c android.intent.category.HOME.
 * Run: java -cp <classes> standin.AdbDaemon [port]
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

public final class AdbDaemon implements Runnable {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    static final byte[] SHA1_DIGEST_INFO = {48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20};

    public final ServerSocket server;
    public volatile boolean acceptKeys = true;
    public final List<PublicKey> keys = new ArrayList<>();
    /** package -> {enabled ("true"/"false"), HOME activity or ""}. */
    public final Map<String, String[]> packages = new LinkedHashMap<>();
    public final Map<String, String> secure = new LinkedHashMap<>();
    public volatile String preferredHome = "com.dorravio.home/.MainActivity";
    /** Every shell command run, in order. */
    public final List<String> log = new ArrayList<>();
    int nextId = 1;

    public AdbDaemon(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        packages.put("com.google.android.tvlauncher", new String[]{"false", ".MainActivity"});
        packages.put("com.dorravio.home", new String[]{"true", ".MainActivity"});
        packages.put("com.google.android.backdrop", new String[]{"false", ""});
        packages.put("com.android.tv.settings", new String[]{"true", ""});
        secure.put("screensaver_components", "com.dorravio.home/.OmarchyDream");
        secure.put("screensaver_default_component", "com.google.android.backdrop/.Backdrop");
    }

    public static void main(String[] args) throws Exception {
        AdbDaemon adbd = new AdbDaemon(args.length > 0 ? Integer.parseInt(args[0]) : 5555);
        System.out.println("ADB daemon stand-in on 127.0.0.1:" + adbd.server.getLocalPort());
        adbd.run();
    }

    public AdbDaemon start() {
        Thread t = new Thread(this, "adbd-standin");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() throws IOException { server.close(); }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                session(new DataInputStream(s.getInputStream()), s.getOutputStream());
            } catch (Exception ignored) {
            }
        }
    }

    // Wire protocol

    static void write(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
        int sum = 0;
        for (byte b : data) sum += b & 0xff;
        ByteBuffer buf = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~cmd).put(data);
        out.write(buf.array());
        out.flush();
    }

    /** {cmd, arg0, arg1} and the payload in [3]. */
    static Object[] read(DataInputStream in) throws IOException {
        byte[] header = new byte[24];
        in.readFully(header);
        ByteBuffer buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int cmd = buf.getInt(), arg0 = buf.getInt(), arg1 = buf.getInt(), len = buf.getInt();
        buf.getInt();
        if (buf.getInt() != ~cmd || len < 0 || len > 1 << 20) throw new IOException("bad message");
        byte[] data = new byte[len];
        in.readFully(data);
        return new Object[]{cmd, arg0, arg1, data};
    }

    void session(DataInputStream in, OutputStream out) throws Exception {
        Object[] m = read(in);
        if ((int) m[0] != CNXN) return;
        byte[] token = new byte[20];
        new SecureRandom().nextBytes(token);
        write(out, AUTH, 1, 0, token);
        boolean online = false;
        while (true) {
            m = read(in);
            int cmd = (int) m[0], arg0 = (int) m[1];
            byte[] data = (byte[]) m[3];
            if (!online && cmd == AUTH && arg0 == 2) {
                if (signedByKnownKey(token, data)) {
                    online = connect(out);
                } else {
                    new SecureRandom().nextBytes(token);
                    write(out, AUTH, 1, 0, token);
                }
            } else if (!online && cmd == AUTH && arg0 == 3) {
                if (acceptKeys) {
                    synchronized (this) { keys.add(decodeKey(data)); }
                    online = connect(out);
                }
            } else if (online && cmd == OPEN) {
                String dest = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                int local = arg0, remote;
                synchronized (this) { remote = nextId++; }
                if (!dest.startsWith("shell:")) {
                    write(out, CLSE, 0, local, new byte[0]);
                    continue;
                }
                write(out, OKAY, remote, local, new byte[0]);
                byte[] output = shell(dest.substring(6)).getBytes(StandardCharsets.UTF_8);
                if (output.length > 0) {
                    write(out, WRTE, remote, local, output);
                    // the host acknowledges the write before the stream is closed
                    do { m = read(in); } while ((int) m[0] != OKAY);
                }
                write(out, CLSE, remote, local, new byte[0]);
            }
            // CLSE and OKAY from the host need no answer
        }
    }

    static boolean connect(OutputStream out) throws IOException {
        write(out, CNXN, 0x01000001, 256 * 1024,
                "device::ro.product.name=standin;ro.product.model=Stand-in TV;features=shell_v2\0".getBytes(StandardCharsets.US_ASCII));
        return true;
    }

    /** The host signs the token as a SHA-1 digest with PKCS#1 v1.5 padding. */
    synchronized boolean signedByKnownKey(byte[] token, byte[] signature) {
        byte[] want = new byte[SHA1_DIGEST_INFO.length + token.length];
        System.arraycopy(SHA1_DIGEST_INFO, 0, want, 0, SHA1_DIGEST_INFO.length);
        System.arraycopy(token, 0, want, SHA1_DIGEST_INFO.length, token.length);
        for (PublicKey key : keys) {
            try {
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.DECRYPT_MODE, key);
                if (Arrays.equals(c.doFinal(signature), want)) return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /** Android's RSA public key format: Base64 of {len, n0inv, modulus LE, rr LE, exponent}, then a comment. */
    static PublicKey decodeKey(byte[] payload) throws Exception {
        String text = new String(payload, StandardCharsets.US_ASCII).replace("\0", "").trim();
        byte[] raw = Base64.getDecoder().decode(text.split(" ")[0]);
        ByteBuffer buf = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        int words = buf.getInt();
        buf.getInt();
        byte[] le = new byte[words * 4];
        buf.get(le);
        byte[] be = new byte[le.length];
        for (int i = 0; i < le.length; i++) be[i] = le[le.length - 1 - i];
        buf.position(buf.position() + words * 4);
        int exponent = buf.getInt();
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, be), BigInteger.valueOf(exponent)));
    }

    // Shell

    public synchronized String shell(String command) {
        log.add(command);
        String[] w = command.trim().split("\\s+");
        String all = String.join(" ", w);
        if (all.startsWith("pm list packages")) {
            boolean disabledOnly = Arrays.asList(w).contains("-d");
            String filter = w[w.length - 1].startsWith("-") || w.length == 3 ? "" : w[w.length - 1];
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String[]> p : packages.entrySet()) {
                if ((!disabledOnly || "false".equals(p.getValue()[0])) && p.getKey().contains(filter)) {
                    sb.append("package:").append(p.getKey()).append('\n');
                }
            }
            return sb.toString();
        }
        if (all.startsWith("pm enable --user 0 ") || all.startsWith("pm disable-user --user 0 ")) {
            String pkg = w[w.length - 1];
            String[] p = packages.get(pkg);
            if (p == null) return "Error: Unknown package: " + pkg + "\n";
            boolean enable = "enable".equals(w[1]);
            p[0] = String.valueOf(enable);
            return "Package " + pkg + " new state: " + (enable ? "enabled" : "disabled-user") + "\n";
        }
        if (all.startsWith("cmd package resolve-activity") && all.contains("android.intent.category.HOME")) {
            String pkg = w[w.length - 1].contains(".") && !w[w.length - 1].startsWith("android.intent") ? w[w.length - 1] : null;
            String home = pkg != null ? homeOf(pkg) : isHome(preferredHome) ? preferredHome : null;
            for (Map.Entry<String, String[]> p : packages.entrySet()) {
                if (home == null && pkg == null) home = homeOf(p.getKey());
            }
            return home == null ? "No activity found\n"
                    : "priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=" + home.equals(preferredHome) + "\n" + home + "\n";
        }
        if (all.startsWith("cmd package set-home-activity --user 0 ")) {
            String component = w[w.length - 1];
            if (!isHome(component)) return "Error: component " + component + " is not a HOME activity of an enabled package\n";
            preferredHome = component;
            return "Success\n";
        }
        if (w.length == 4 && "settings".equals(w[0]) && "get".equals(w[1]) && "secure".equals(w[2])) {
            return secure.getOrDefault(w[3], "null") + "\n";
        }
        if (w.length == 5 && "settings".equals(w[0]) && "put".equals(w[1]) && "secure".equals(w[2])) {
            secure.put(w[3], w[4]);
            return "";
        }
        if (all.startsWith("am start") && all.contains("android.intent.category.HOME")) {
            return "Starting: Intent { act=android.intent.action.MAIN cat=[android.intent.category.HOME] }\n";
        }
        return "/system/bin/sh: " + w[0] + ": inaccessible or not found\n";
    }

    String homeOf(String pkg) {
        String[] p = packages.get(pkg);
        return p == null || !"true".equals(p[0]) || p[1].isEmpty() ? null : pkg + "/" + p[1];
    }

    boolean isHome(String component) {
        int slash = component.indexOf('/');
        return slash > 0 && component.equals(homeOf(component.substring(0, slash)));
    }
}
