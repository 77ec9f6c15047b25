/*
 * A stand-in for a PC waiting to be woken, for runs on this machine: the app's Wake-on-LAN
 * broadcast setting points at 127.0.0.1, and this listens for UDP datagrams there (port 9 by
 * default, the app also sends to 7). A datagram that is a magic packet (six 0xFF bytes, then one
 * MAC address sixteen times) wakes the machine of that MAC: it is recorded in woken and printed.
 * Run: java -cp <classes> standin.WakeOnLanListener [port]
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WakeOnLanListener implements Runnable {
    public final DatagramSocket socket;
    /** MACs woken, as "aa:bb:cc:dd:ee:ff", in arrival order. */
    public final List<String> woken = new CopyOnWriteArrayList<>();

    public WakeOnLanListener(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
    }

    public static void main(String[] args) throws Exception {
        WakeOnLanListener wol = new WakeOnLanListener(args.length > 0 ? Integer.parseInt(args[0]) : 9);
        System.out.println("Wake-on-LAN stand-in on udp 127.0.0.1:" + wol.socket.getLocalPort());
        wol.run();
    }

    public WakeOnLanListener start() {
        Thread t = new Thread(this, "wol-standin");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() { socket.close(); }

    @Override
    public void run() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String mac = magicPacketMac(p.getData(), p.getOffset(), p.getLength());
                if (mac != null) {
                    woken.add(mac);
                    System.out.println("wake " + mac);
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The MAC a magic packet is for, or null when the data is not one. */
    public static String magicPacketMac(byte[] data, int off, int len) {
        if (len < 102) return null;
        for (int i = 0; i < 6; i++) if (data[off + i] != (byte) 0xff) return null;
        for (int copy = 1; copy < 16; copy++) {
            for (int i = 0; i < 6; i++) if (data[off + 6 + i] != data[off + 6 + copy * 6 + i]) return null;
        }
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 6; i++) mac.append(i > 0 ? ":" : "").append(String.format("%02x", data[off + 6 + i] & 0xff));
        return mac.toString();
    }
}
