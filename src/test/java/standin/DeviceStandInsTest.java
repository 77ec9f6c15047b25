package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

import app.homeassistant.LightSupport;

/** Jobs 4 to 6: ambilight and LED targets, the ADB daemon's device table, Wake-on-LAN. */
public class DeviceStandInsTest {
    @Test public void ambilightModeAndColour() throws Exception {
        JointSpaceServer tv = new JointSpaceServer(0).start();
        String base = "http://127.0.0.1:" + tv.port() + "/6/ambilight/";
        try {
            LightSupport.request("POST", base + "mode", "{\"current\":\"manual\"}", null, 450);
            LightSupport.request("POST", base + "cached", "{\"layer1\":{\"left\":{\"r\":255,\"g\":51,\"b\":102}}}", null, 450);
            assertEquals("{\"current\":\"manual\"}", LightSupport.request("GET", base + "mode", null, null, 1200));
            assertEquals(51, tv.cached.getJSONObject("layer1").getJSONObject("left").getInt("g"));
        } finally {
            tv.close();
        }
    }

    @Test public void wledAndHyperion() throws Exception {
        LedServer led = new LedServer(0).start();
        String base = "http://127.0.0.1:" + led.port();
        try {
            LightSupport.request("POST", base + "/json/state", "{\"on\":true,\"bri\":165,\"seg\":[{\"col\":[[1,2,3],[4,5,6]],\"fx\":0}]}", null, 700);
            assertEquals("[[1,2,3],[4,5,6]]", led.state.getJSONArray("seg").getJSONObject(0).getJSONArray("col").toString());
            LightSupport.request("POST", base + "/json-rpc", "{\"command\":\"color\",\"color\":[9,8,7],\"priority\":50,\"origin\":\"DorraVio\"}", null, 700);
            assertEquals("[9,8,7]", led.priorities.get(50).getJSONArray("color").toString());
            LightSupport.request("POST", base + "/json-rpc", "{\"command\":\"clear\",\"priority\":50}", null, 700);
            assertTrue(led.priorities.isEmpty());
        } finally {
            led.close();
        }
    }

    @Test public void adbShellTable() throws Exception {
        AdbDaemon adbd = new AdbDaemon(0);
        try {
            assertTrue(adbd.shell("pm list packages -d com.google.android.tvlauncher").contains("package:com.google.android.tvlauncher\n"));
            adbd.shell("pm enable --user 0 com.google.android.tvlauncher");
            String home = "cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME";
            assertTrue(adbd.shell(home + " com.google.android.tvlauncher").endsWith("com.google.android.tvlauncher/.MainActivity\n"));
            adbd.shell("cmd package set-home-activity --user 0 com.google.android.tvlauncher/.MainActivity");
            assertTrue(adbd.shell(home).endsWith("com.google.android.tvlauncher/.MainActivity\n"));
            adbd.shell("settings put secure screensaver_components com.google.android.backdrop/.Backdrop");
            assertEquals("com.google.android.backdrop/.Backdrop\n", adbd.shell("settings get secure screensaver_components"));
        } finally {
            adbd.close();
        }
    }

    @Test public void magicPacketWakes() throws Exception {
        WakeOnLanListener wol = new WakeOnLanListener(0).start();
        try (DatagramSocket s = new DatagramSocket()) {
            byte[] p = new byte[102];
            byte[] mac = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55};
            for (int i = 0; i < 6; i++) p[i] = -1;
            for (int c = 0; c < 16; c++) System.arraycopy(mac, 0, p, 6 + c * 6, 6);
            s.send(new DatagramPacket(p, p.length, InetAddress.getByName("127.0.0.1"), wol.socket.getLocalPort()));
            for (int i = 0; i < 50 && wol.woken.isEmpty(); i++) Thread.sleep(20);
            assertEquals("00:11:22:33:44:55", wol.woken.get(0));
        } finally {
            wol.close();
        }
    }
}
