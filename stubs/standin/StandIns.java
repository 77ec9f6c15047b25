/*
 * Starts every light and device stand-in of this directory on 127.0.0.1 with its default port,
 * for running the app here against them: Home Assistant :8123 (token "standin-token"), Hue bridge
 * :8080, JointSpace ambilight :1925, WLED :8088 and Hyperion :19444, ADB daemon :5555 and the
 * Wake-on-LAN listener on udp :9. The app's settings to point at them: lights menu Home Assistant
 * URL http://127.0.0.1:8123 and token standin-token; Hue bridge address 127.0.0.1:8080 (type a
 * line here to press its link button); ambilight_tv_ip 127.0.0.1; ambilight_host 127.0.0.1:8088 or
 * 127.0.0.1:19444; link.pcWol.wakeAll 127.0.0.1.
 * Run: java -cp target/classes:<android-all jar> standin.StandIns
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class StandIns {
    public static void main(String[] args) throws Exception {
        new HomeAssistantServer(8123, "standin-token").start();
        HueBridgeServer hue = new HueBridgeServer(8080).start();
        new JointSpaceServer(1925).start();
        new LedServer(8088).start();
        new LedServer(19444).start();
        new AdbDaemon(5555).start();
        new WakeOnLanListener(9).start();
        System.out.println("stand-ins up on 127.0.0.1: ha 8123, hue 8080, jointspace 1925, wled 8088, hyperion 19444, adb 5555, wol udp 9");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        while (stdin.readLine() != null) {
            hue.pressLinkButton();
            System.out.println("hue link button pressed (30 s)");
        }
        Thread.currentThread().join();
    }
}
