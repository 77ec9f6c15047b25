/*
 * Turns a screen-on broadcast into Wake-on-LAN packets for the PC. Settings turn PC power control
 * on with a MAC and a loopback broadcast address, a StateReceiver hands the screen-on intent to a
 * fresh LinkService, and a local listener on port 9 records each MAC it receives. The test waits
 * for the service's executor to finish its queued work, then polls the listener.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WakeOnLanListener;

/** With PC power control on, the TV's screen coming on wakes the PC at the set broadcast address. */
@RunWith(RobolectricTestRunner.class)
public class WakeOnLanTest {
    @Test public void screenOnSendsTheMagicPacket() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WakeOnLanListener pc = new WakeOnLanListener(9).start();
        try {
            // The wakeAll address sends the broadcast to loopback so the listener here receives
            // it. The MAC is given in upper case and is expected back lower-cased.
            TvSettings.update(context, json -> json.put("pcPower", true).put("link", new JSONObject()
                    .put("pcWol", new JSONObject().put("mac", "AA:BB:CC:DD:EE:0F").put("wakeAll", "127.0.0.1"))));
            LinkService service = new LinkService(context);
            new StateReceiver(0, service).onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));
            LinkService.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            // Polls at most 40 times with 25 ms pauses, about one second, and stops once three
            // packets are in.
            for (int i = 0; i < 40 && pc.woken.size() < 3; i++) Thread.sleep(25);
            // Three rounds to port 9 (the listener's); nothing goes to 255.255.255.255.
            assertEquals(Arrays.asList("aa:bb:cc:dd:ee:0f", "aa:bb:cc:dd:ee:0f", "aa:bb:cc:dd:ee:0f"), pc.woken);
        } finally {
            pc.close();
        }
    }
}
