package app.homeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.CueTimeline;

import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HomeAssistantServer;

/** The entities widget's rows show the states Home Assistant pushes over the WebSocket. */
@RunWith(RobolectricTestRunner.class)
public class HaSocketTest {
    static void waitForText(TextView view, String text) throws Exception {
        for (int i = 0; i < 100 && !text.contentEquals(view.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(text, view.getText().toString());
    }

    @Test public void subscriptionPushesStatesAndChanges() throws Exception {
        HomeAssistantServer ha = new HomeAssistantServer(0, "tok").start();
        HaSocket socket = null;
        try {
            Context context = RuntimeEnvironment.getApplication();
            HaClient client = new HaClient("http://127.0.0.1:" + ha.port() + "/", "tok");
            // As WidgetGrid builds the homeassistant.entities card: one cell and one label per entity.
            HashMap<String, TextView> cells = new HashMap<>();
            HashMap<String, String> names = new HashMap<>();
            JSONArray watch = new JSONArray().put("light.tv_strip").put("sensor.temperature");
            LinearLayout inner = new LinearLayout(context);
            for (int i = 0; i < watch.length(); i++) {
                TextView cell = new TextView(context);
                cells.put(watch.getString(i), cell);
                inner.addView(cell);
            }
            // A widget label wins; without one the pushed friendly name is shown.
            names.put("light.tv_strip", "Strip");
            names.put("sensor.temperature", "");
            socket = new HaSocket(client, watch, new CueTimeline(cells, names, inner, client, watch));
            new Thread(socket, "ha-socket").start();
            waitForText(cells.get("light.tv_strip"), "Strip: off");
            waitForText(cells.get("sensor.temperature"), "Temperature: 21.5 \u00b0C");
            // A toggle from the app reaches the stand-in, whose change comes back over the socket.
            assertNull(client.callService("light.tv_strip"));
            assertEquals("on", ha.state("light.tv_strip").getString("state"));
            waitForText(cells.get("light.tv_strip"), "Strip: on");
        } finally {
            if (socket != null) socket.disconnect();
            ha.close();
        }
    }
}
