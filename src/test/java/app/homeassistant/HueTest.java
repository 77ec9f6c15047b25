/*
 * Each test starts a local Hue bridge server on a free port, and the bridge address is ip:port
 * without a scheme. The test pairs, chooses group "2", sets a colour, restores the snapshot and
 * turns the lights off. After each step it checks the lights' state on the server.
 */
package app.homeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.ui.StatusResult;
import standin.HueBridgeServer;

/** Pairing, group choice, colour in xy, snapshot and restore against the Hue bridge stand-in. */
public class HueTest {
    HueBridgeServer hue;
    String ip;

    @Before public void up() throws Exception {
        hue = new HueBridgeServer(0).start();
        ip = "127.0.0.1:" + hue.port();
    }

    @After public void down() { hue.close(); }

    /**
     * Posts a devicetype with no token to /api, and parsePairingResponse turns the reply into a
     * value or an error.
     */
    StatusResult pair() throws Exception {
        return LightBridge.parsePairingResponse(LightSupport.request("POST", "http://" + ip + "/api",
                "{\"devicetype\":\"dorravio#tv\"}", null, 3000));
    }

    @Test public void pairPickGroupColourRestore() throws Exception {
        // Before the link button is pressed, pairing is refused with an error and no value.
        StatusResult refused = pair();
        assertNull(refused.value);
        assertEquals("press the link button on the bridge", refused.error);
        hue.pressLinkButton();
        // The value from the second pairing is used as the token. "2" is the group the bridge is
        // given.
        LightBridge bridge = new LightBridge(1, ip, (String) pair().value, "2");
        assertEquals("ok \u00b7 Stand-in Hue", bridge.checkStatus());
        LightGroup first = (LightGroup) bridge.listGroups().get(0);
        assertEquals("Entertainment", first.type);
        // The bridge reports three groups, and the first one has the type Entertainment.
        assertEquals(3, bridge.listGroups().size());
        String snapshot = bridge.snapshotStates();
        bridge.setColor(0xFF00FF00, 0xFFBB9AF7, 70, false);
        JSONObject state = hue.lights.getJSONObject("3").getJSONObject("state");
        // Pure green lies outside the gamut and is pulled to its green corner.
        assertEquals("[0.17,0.7]", state.getJSONArray("xy").toString());
        bridge.applyStates(snapshot);
        // After the restore, light 3 is back in colour-temperature mode.
        assertEquals("ct", hue.lights.getJSONObject("3").getJSONObject("state").getString("colormode"));
        bridge.turnOff();
        // turnOff turns light 2 off while light 1 stays on, so it does not reach every light on
        // the bridge.
        assertTrue(!hue.lights.getJSONObject("2").getJSONObject("state").getBoolean("on"));
        assertTrue(hue.lights.getJSONObject("1").getJSONObject("state").getBoolean("on"));
    }
}
