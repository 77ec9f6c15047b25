/*
 * Sets the omarchy_lights preferences to Home Assistant with a single entity and pushes a theme
 * colour through LightHubs. It waits on LightHubs.executor and then checks that only the chosen
 * light changed on a local Home Assistant server.
 */
package app.homeassistant;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HomeAssistantServer;

/** The theme colour goes to the lights the omarchy_lights preferences choose. */
@RunWith(RobolectricTestRunner.class)
public class LightHubsTest {
    @Test public void pushColorReachesTheChosenLights() throws Exception {
        HomeAssistantServer ha = new HomeAssistantServer(0, "tok").start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The hub choice is written directly through prefs(), while the connection values go
            // through setPref.
            LightSupport.prefs(context).edit().putString("hub", "homeassistant").apply();
            LightSupport.setPref(context, "ha_url", "http://127.0.0.1:" + ha.port());
            LightSupport.setPref(context, "ha_token", "tok");
            LightSupport.setPref(context, "ha_entities", "light.tv_strip");
            // pushColor hands its work to LightHubs.executor, so the state has not changed yet
            // when the call returns.
            LightHubs.pushColor(context, 0xFF7AA2F7, 0xFFBB9AF7, 0xFF1A1B26, 70, false);
            // The empty task is used as a barrier on the executor. The assertions below rely on
            // the queued push having finished by the time the barrier returns, and the wait is
            // capped at 5 s.
            LightHubs.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
            assertEquals("on", ha.state("light.tv_strip").getString("state"));
            // The first colour, 0xFF7AA2F7, gives red 122, green 162 and blue 247 on the strip.
            assertEquals("[122,162,247]", ha.state("light.tv_strip").getJSONObject("attributes").getJSONArray("rgb_color").toString());
            // light.living_room is not chosen and keeps its colour.
            assertEquals("[255,180,120]", ha.state("light.living_room").getJSONObject("attributes").getJSONArray("rgb_color").toString());
        } finally {
            ha.close();
        }
    }
}
