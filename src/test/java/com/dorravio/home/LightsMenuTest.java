/*
 * Tests drive the launcher's lights and Lighting menus as a remote would, then check what each row
 * writes to the settings and what it shows. Three helpers carry the steps. row finds a TextUpdate
 * by key in a freshly built menu so its action can be run directly. type fills the latest
 * AlertDialog's EditText and presses OK. click performs a click on a showing menu row found by its
 * label. Each helper idles the main looper after acting, so dialogs, toasts and rebuilt menus are
 * in place before the next assertion. The hub tests also wait on LightHubs.executor for work done
 * off the main thread.
 */
package com.dorravio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import app.homeassistant.LightHubs;
import app.homeassistant.LightSupport;
import app.ui.MenuBuilder;
import app.ui.TextUpdate;
import app.ui.TvSettings;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.HomeAssistantServer;

/** From the home screen: the lights menu chooses Home Assistant and takes its URL (an invalid one is refused) and token, and Test lights shows the status line. */
@RunWith(RobolectricTestRunner.class)
public class LightsMenuTest {
    /**
     * Scans the builder's items in order and returns the first TextUpdate whose key equals the
     * label, skipping items of other types. A missing row fails the test with "no row ..." instead
     * of returning null, so a renamed row is reported by name.
     */
    static TextUpdate row(MenuBuilder menu, String label) {
        for (Object o : menu.items) if (o instanceof TextUpdate && label.equals(((TextUpdate) o).key)) return (TextUpdate) o;
        throw new AssertionError("no row " + label);
    }

    /**
     * Idles first so the dialog the row's action opened is the latest one ShadowDialog knows. The
     * dialog's view must be the EditText itself, or the cast fails. The trailing idle lets the OK
     * handler's toast or preference write land before the caller asserts.
     */
    static void type(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row of the showing menu whose label is that text. */
    static void click(MainActivity home, String label) {
        // Rows are searched from child 1, skipping child 0, the same start index
        // MainMenuTest.label and row use; the first label that matches is clicked and the menu
        // gets an idle to rebuild.
        for (int i = 1; i < home.menuPopup.itemsContainer.getChildCount(); i++) {
            if (label.equals(MainMenuTest.label(home, i))) {
                home.menuPopup.itemsContainer.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** From the home screen: the Lighting section turns the ambilight on, its Mode row cycles the modes but never to off. */
    @Test public void ambilightModeCyclesInTheLightingMenu() throws Exception {
        // The first DPAD_DOWN only takes the boot screen away, so MENU is the press that opens the
        // menu.
        MainActivity home = MainActivityTest.start();
        MainMenuTest.key(home, KeyEvent.KEYCODE_DPAD_DOWN);
        MainMenuTest.key(home, KeyEvent.KEYCODE_MENU);
        click(home, home.getString(R.string.menu_lighting));
        // Turning ambilight on sets its mode to hybrid, which is checked before the cycle starts.
        click(home, home.getString(R.string.ambilight_enabled));
        assertEquals("hybrid", TvSettings.loadCached(home).ambilightMode);
        // Four clicks from hybrid give video, cinema, theme and hybrid again, so off never comes
        // up; the menu stays open after each click.
        for (String mode : new String[]{"video", "cinema", "theme", "hybrid"}) {
            click(home, home.getString(R.string.ambilight_mode));
            assertEquals(mode, TvSettings.loadCached(home).ambilightMode);
        }
        assertTrue(home.menuPopup.popup.isShowing());
        // Child 2 is read as the Mode row; after a full cycle its value label shows the
        // ambilight_hybrid string.
        assertEquals(home.getString(R.string.ambilight_hybrid),
                ((TextView) home.menuPopup.itemsContainer.getChildAt(2).findViewById(R.id.menu_value)).getText().toString());
    }

    @Test public void homeAssistantUrlTokenAndStatus() throws Exception {
        // The server expects the same token the test types later; port() gives the port the URL
        // below points at.
        HomeAssistantServer ha = new HomeAssistantServer(0, "standin-token").start();
        String url = "http://127.0.0.1:" + ha.port();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        String hubRow = home.getString(R.string.setting_lights_hub);
        // none -> Philips Hue -> Home Assistant
        row(home.showHubMenu(), hubRow).action.handle(row(home.showHubMenu(), hubRow));
        row(home.showHubMenu(), hubRow).action.handle(row(home.showHubMenu(), hubRow));
        // The hub is stored as "homeassistant" in LightSupport prefs, while the row text shows the
        // display name.
        assertEquals("homeassistant", LightSupport.prefs(home).getString("hub", ""));
        assertEquals("Home Assistant", row(home.showHubMenu(), hubRow).text);

        String urlRow = home.getString(R.string.ha_url);
        row(home.showHubMenu(), urlRow).action.handle(row(home.showHubMenu(), urlRow));
        // A value with no scheme is refused with the input_invalid toast, and nothing is stored
        // under ha_url.
        type("not a url");
        assertEquals(home.getString(R.string.input_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("", LightSupport.getPref(home, "ha_url"));
        row(home.showHubMenu(), urlRow).action.handle(row(home.showHubMenu(), urlRow));
        // The full URL is accepted and shown unchanged as the row text.
        type(url);
        assertEquals(url, row(home.showHubMenu(), urlRow).text);

        String tokenRow = home.getString(R.string.ha_token);
        row(home.showHubMenu(), tokenRow).action.handle(row(home.showHubMenu(), tokenRow));
        type("standin-token");
        assertEquals("standin-token", LightSupport.getPref(home, "ha_token"));
        // The token row masks its value, so only the leading bullet is checked, never the token.
        assertTrue(row(home.showHubMenu(), tokenRow).text.startsWith("\u2022"));

        // Test lights: the row shows the hub's status line.
        TextUpdate test = row(home.showHubMenu(), home.getString(R.string.lights_test));
        // The action reports the press as handled; the status line only arrives after the executor
        // work below.
        assertTrue(test.action.handle(test));
        // An empty task waited on for up to 10 s acts as a barrier only if the executor runs tasks
        // one at a time in order. The idle then delivers the main-thread update to the row.
        LightHubs.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected line is the status word, a middle dot, then the hub's display name.
        assertEquals("ok \u00b7 Home Assistant", test.text);
        ha.close();
    }

    /** The Hue bridge row lists the bridge that the discovery service names; its pairing row pairs with it. */
    @Test public void hueBridgeRowListsTheDiscoveredBridgeAndPairsWithIt() throws Exception {
        // Port 80 goes with the discovery answer below, which names only an IP address.
        standin.HueBridgeServer hue = new standin.HueBridgeServer(80).start();
        try (WebStandIn web = new WebStandIn("discovery.meethue.com/index", "[{\"id\":\"001788fffe000001\",\"internalipaddress\":\"127.0.0.1\"}]")) {
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Writing the hub straight into prefs skips the hub cycling used in the test above.
            LightSupport.prefs(home).edit().putString("hub", "hue").commit();
            TextUpdate bridge = row(home.showHubMenu(), home.getString(R.string.hue_bridge));
            bridge.action.handle(bridge);
            // Discovery runs on the executor; the same empty-task barrier and an idle bring up the
            // picker dialog.
            LightHubs.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("127.0.0.1", dialog.getListView().getAdapter().getItem(0));
            // Picking item 0 chooses that bridge. The link button is pressed before pairing so the
            // pairing request is accepted.
            shadowOf(dialog).clickOnItem(0);
            hue.pressLinkButton();
            TextUpdate pairing = row(home.showHubMenu(), home.getString(R.string.hue_pairing));
            pairing.action.handle(pairing);
            LightHubs.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            // Pairing stores the user under hue_user, and the bridge's whitelist must hold that
            // same value.
            assertTrue(hue.whitelist.has(LightSupport.prefs(home).getString("hue_user", "")));
        } finally {
            // finally closes the bridge server even when an assertion fails.
            hue.close();
        }
    }
}
