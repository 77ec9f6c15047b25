/*
 * Each test starts a local Home Assistant server on a free port with the token "tok", and @After
 * closes it. The first test sends raw requests through LightSupport.request and checks status,
 * auth, the state list and service calls. The second drives LightBridge mode 0 through a snapshot,
 * a theme colour, a restore and an off.
 */
package app.homeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.HomeAssistantServer;

/** The app's Home Assistant requests against the stand-in server. */
public class HomeAssistantTest {
    HomeAssistantServer ha;
    String base;

    @Before public void up() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port it chose.
        ha = new HomeAssistantServer(0, "tok").start();
        base = "http://127.0.0.1:" + ha.port();
    }

    @After public void down() throws Exception { ha.close(); }

    @Test public void statusStatesAndServiceCalls() throws Exception {
        assertTrue(LightSupport.request("GET", base + "/api/", null, "tok", 3000).contains("API running"));
        try {
            // A wrong token must fail with the message "http 401". AssertionError is not an
            // Exception, so it escapes the catch and fails the test when no error is raised.
            LightSupport.request("GET", base + "/api/", null, "wrong", 3000);
            throw new AssertionError("no 401");
        } catch (Exception e) {
            assertEquals("http 401", e.getMessage());
        }
        // The server starts with eight entities.
        assertEquals(8, new JSONArray(LightSupport.request("GET", base + "/api/states", null, "tok", 3000)).length());
        // A toggle as HaClient.callService sends it, then a scene.
        LightSupport.request("POST", base + "/api/services/light/toggle", "{\"entity_id\":\"light.tv_strip\"}", "tok", 3000);
        assertEquals("on", ha.state("light.tv_strip").getString("state"));
        // The scene sets light.living_room to brightness 255 and turns off the strip that the
        // toggle above had turned on.
        LightSupport.request("POST", base + "/api/services/scene/turn_on", "{\"entity_id\":\"scene.bright\"}", "tok", 3000);
        JSONObject living = new JSONObject(LightSupport.request("GET", base + "/api/states/light.living_room", null, "tok", 3000));
        assertEquals(255, living.getJSONObject("attributes").getInt("brightness"));
        assertEquals("off", ha.state("light.tv_strip").getString("state"));
    }

    @Test public void lightSyncSnapshotColourRestoreOff() throws Exception {
        // LightBridge mode 0: snapshot, theme colour, restore, off.
        LightBridge bridge = new LightBridge(0, base + "/", "tok", "light.living_room, light.tv_strip");
        assertEquals("ok \u00b7 Home Assistant", bridge.checkStatus());
        String snapshot = bridge.snapshotStates();
        // 0xFF7AA2F7 splits into red 0x7A=122, green 0xA2=162 and blue 0xF7=247, which is the
        // rgb_color expected on the strip.
        bridge.setColor(0xFF7AA2F7, 0xFFBB9AF7, 70, false);
        JSONObject strip = ha.state("light.tv_strip");
        assertEquals("on", strip.getString("state"));
        assertEquals("[122,162,247]", strip.getJSONObject("attributes").getJSONArray("rgb_color").toString());
        // Restoring the snapshot taken before setColor brings back the strip's off state and the
        // living room's [255,180,120].
        bridge.applyStates(snapshot);
        assertEquals("off", ha.state("light.tv_strip").getString("state"));
        assertEquals("[255,180,120]", ha.state("light.living_room").getJSONObject("attributes").getJSONArray("rgb_color").toString());
        bridge.turnOff();
        assertEquals("off", ha.state("light.living_room").getString("state"));
    }
}
