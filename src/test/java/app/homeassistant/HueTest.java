package app.homeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.HueBridgeServer;

/** Job 3: pairing, groups and a colour push against the Hue bridge stand-in. */
public class HueTest {
    HueBridgeServer hue;
    String base;

    @Before public void up() throws Exception {
        hue = new HueBridgeServer(0).start();
        base = "http://127.0.0.1:" + hue.port() + "/api";
    }

    @After public void down() { hue.close(); }

    @Test public void pairThenColourAGroup() throws Exception {
        String pair = "{\"devicetype\":\"dorravio#tv\"}";
        assertEquals(101, new JSONArray(LightSupport.request("POST", base, pair, null, 3000))
                .getJSONObject(0).getJSONObject("error").getInt("type"));
        hue.pressLinkButton();
        String user = new JSONArray(LightSupport.request("POST", base, pair, null, 3000))
                .getJSONObject(0).getJSONObject("success").getString("username");
        assertTrue(new JSONObject(LightSupport.request("GET", base + "/" + user + "/config", null, null, 2500)).has("whitelist"));
        assertEquals("Entertainment", new JSONObject(LightSupport.request("GET", base + "/" + user + "/groups", null, null, 3000))
                .getJSONObject("3").getString("type"));
        LightSupport.request("PUT", base + "/" + user + "/groups/2/action",
                "{\"on\":true,\"xy\":[0.1901,0.1525],\"bri\":177,\"transitiontime\":8}", null, 2500);
        JSONObject state = hue.lights.getJSONObject("3").getJSONObject("state");
        assertEquals("xy", state.getString("colormode"));
        assertEquals(177, state.getInt("bri"));
        assertTrue(LightSupport.request("GET", base + "/nobody/lights", null, null, 2500).contains("unauthorized user"));
    }
}
