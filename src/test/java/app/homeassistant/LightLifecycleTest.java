/*
 * Sets the omarchy_lights preferences to Home Assistant with leave mode "restore", then opens the
 * home screen with the theme ambilight mode. It checks that light.living_room takes the accent
 * colour, then stops the screen. It then checks that the light gets its earlier colour back and
 * the stored snapshot is cleared.
 */
package app.homeassistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.ui.AmbilightTest;
import app.ui.ThemePalette;

import com.dorravio.home.MainActivity;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.HomeAssistantServer;

/** From the home screen's start: entering the app snapshots the chosen lights and pushes the theme colour; leaving restores the snapshot. */
@RunWith(RobolectricTestRunner.class)
public class LightLifecycleTest {
    /**
     * Waits, for up to 10 s, on an empty task on LightHubs.executor so that light work queued
     * before it has run.
     */
    static void settle() throws Exception {
        LightHubs.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    @Test public void enterPushesThemeColourLeaveRestores() throws Exception {
        HomeAssistantServer ha = new HomeAssistantServer(0, "tok").start();
        ActivityController<MainActivity> screen = null;
        try {
            Application app = RuntimeEnvironment.getApplication();
            // leave=restore selects restoring the snapshot when the app is left.
            LightSupport.prefs(app).edit().putString("hub", "homeassistant").putString("leave", "restore").apply();
            LightSupport.setPref(app, "ha_url", "http://127.0.0.1:" + ha.port());
            LightSupport.setPref(app, "ha_token", "tok");
            LightSupport.setPref(app, "ha_entities", "light.living_room");
            // The home screen registers the lights as it is created (once a process) and its start is an enter.
            screen = AmbilightTest.home(app, json -> json.put("ambilight_mode", "theme").put("ambilight_brightness", 100));
            settle();
            int accent = ThemePalette.current().accent;
            // Splits the accent into channels: an accent of 0xFF7AA2F7 gives "[122,162,247]". At
            // brightness 100 the test expects these unscaled values.
            String rgb = "[" + ((accent >> 16) & 255) + "," + ((accent >> 8) & 255) + "," + (accent & 255) + "]";
            assertEquals(rgb, ha.state("light.living_room").getJSONObject("attributes").getJSONArray("rgb_color").toString());

            screen.pause().stop();
            // Runs main-looper tasks posted with delays up to 3 s, so any delayed leave handling
            // fires before settle waits on the executor.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            settle();
            assertEquals("[255,180,120]", ha.state("light.living_room").getJSONObject("attributes").getJSONArray("rgb_color").toString());
            // After the restore, the saved snapshot preference is empty.
            assertEquals("", LightSupport.getPref(app, "snapshot"));
        } finally {
            AmbilightTest.close(screen);
            ha.close();
        }
    }
}
