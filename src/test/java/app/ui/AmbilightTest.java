package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.homeassistant.LightLifecycle;

import com.dorravio.home.MainActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.JointSpaceServer;
import standin.LedServer;

/** The mode probe, the theme colour on the TV's JointSpace port and on a WLED or Hyperion light, the reset. */
@RunWith(RobolectricTestRunner.class)
public class AmbilightTest {
    static void settle() throws Exception {
        AmbilightClient.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /**
     * The home screen as a test here starts it, its settings written first: no boot screen and no link server (the
     * link tests listen on its port); the lights are registered anew, as in a new process.
     */
    public static ActivityController<MainActivity> home(Context context, JsonHandler settings) {
        TvSettings.update(context, json -> settings.handle(json.put("bootScreen", "off").put("link", new JSONObject().put("enabled", false))));
        LightLifecycle.instance = null;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Its end: the screen goes, and with it its link listener, and so does the link service, for the tests after. */
    public static void close(ActivityController<MainActivity> home) {
        if (home != null) home.destroy();
        LinkService.instance = null;
    }

    static String rgb(int color) {
        return "[" + ((color >> 16) & 255) + "," + ((color >> 8) & 255) + "," + (color & 255) + "]";
    }

    @Test public void themeColourAndResetOnTvWledAndHyperion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JointSpaceServer tv = new JointSpaceServer(1925).start();
        LedServer wled = new LedServer(0).start();
        LedServer hyperion = new LedServer(0).start();
        ActivityController<MainActivity> home = null;
        try {
            assertEquals("ok \u00b7 mode=internal", AmbilightClient.probeStatus("127.0.0.1"));
            // entering the home screen pushes the theme
            home = home(context, json -> json.put("ambilight_mode", "hybrid")
                    .put("ambilight_brightness", 100).put("ambilight_host", "127.0.0.1:" + wled.port()));
            int accent = ThemePalette.current().accent;
            int magenta = ThemePalette.current().brightMagenta;
            settle();
            assertEquals("manual", tv.mode);
            JSONObject left = tv.cached.getJSONObject("layer1").getJSONObject("left");
            assertEquals(rgb(accent), new JSONArray().put(left.getInt("r")).put(left.getInt("g")).put(left.getInt("b")).toString());
            JSONArray col = wled.state.getJSONArray("seg").getJSONObject(0).getJSONArray("col");
            assertEquals(rgb(accent), col.getJSONArray(0).toString());
            assertEquals(rgb(magenta), col.getJSONArray(1).toString());
            assertTrue(wled.state.getBoolean("on"));

            AmbilightClient.sendAmbilightSettings(context);
            settle();
            assertEquals("internal", tv.mode);
            assertTrue(wled.state.getJSONObject("udpn").getBoolean("recv"));

            TvSettings.update(context, json -> json.put("ambilight_host", "127.0.0.1:" + hyperion.port() + "/json-rpc"));
            AmbilightClient.pushAmbilight(context);
            settle();
            assertEquals(rgb(accent), hyperion.priorities.get(50).getJSONArray("color").toString());
            AmbilightClient.sendAmbilightSettings(context);
            settle();
            assertTrue(hyperion.priorities.isEmpty());
        } finally {
            close(home);
            tv.close();
            wled.close();
            hyperion.close();
        }
    }
}
