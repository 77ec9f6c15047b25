/*
 * Tests start LiveActivity with different extras and check the texts it draws. The class is looked
 * up by name through activityClass, and texts collects the screen's shown strings; both come from
 * CastPlayerActivityTest. key from MainActivityTest sends a down and up pair, then idles. After
 * each build the main looper is idled, so work the activity posts during start has drawn before
 * texts is read.
 */
package com.dorravio.home;

import static com.dorravio.home.CastPlayerActivityTest.activityClass;
import static com.dorravio.home.MainActivityTest.key;
import static com.dorravio.home.CastPlayerActivityTest.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The AI LIVE screen in its live-board and briefing modes. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
    /**
     * The test application, used to build the intents and to find where the briefing file is
     * written.
     */
    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void liveBoardIsCalmWithoutAgents() {
        Class<? extends Activity> live = activityClass("com.dorravio.home.LiveActivity");
        // replay=false gives the live board. With no agents it shows the LIVE badge and the
        // everything_calm line, and a failure message lists all texts.
        Activity a = Robolectric.buildActivity(live, new Intent(app, live).putExtra("replay", false)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(a).contains("● LIVE"));
        assertTrue(texts(a).toString(), texts(a).contains(a.getString(R.string.everything_calm)));
        // A second instance built with replay=true shows the REPLAY badge instead.
        Activity replay = Robolectric.buildActivity(live, new Intent(app, live).putExtra("replay", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(replay).contains("▶ REPLAY"));
    }

    @Test
    public void briefingStepsThroughItsSections() throws Exception {
        Class<? extends Activity> live = activityClass("com.dorravio.home.LiveActivity");
        // Internal files are the fallback when no external files directory is available.
        // dorravio.json is written there before the activity starts, giving briefing mode two
        // sections.
        File dir = app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir();
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, "dorravio.json"))) {
            out.write("{\"version\":1,\"briefing\":{\"title\":\"Morning\",\"by\":\"AI\",\"sections\":["
                    + "{\"title\":\"Weather\",\"lines\":[\"Sunny\"]},{\"title\":\"Builds\",\"lines\":[\"All green\"]}]}}");
        }
        Activity a = Robolectric.buildActivity(live, new Intent(app, live).putExtra("mode", "briefing")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The test does not fix which section comes first. It notes the upper-case title shown and
        // expects the other one after DPAD_RIGHT.
        String first = texts(a).contains("WEATHER") ? "WEATHER" : "BUILDS";
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(texts(a).toString(), texts(a).contains("WEATHER".equals(first) ? "BUILDS" : "WEATHER"));
        // With two sections, OK on the second one finishes the screen.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aModeAskedForWhileTheScreenIsInFrontIsShown() {
        Class<? extends Activity> live = activityClass("com.dorravio.home.LiveActivity");
        // The controller is kept so a later intent reaches this same running instance.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(live, new Intent(app, live).putExtra("mode", "briefing")).setup();
        // modeIntent for debate is handed to the briefing screen already in front. After the idle
        // it shows the DEBATE badge instead of the briefing.
        Start.newIntent(c, LiveActivity.modeIntent(app, "debate"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(c.get()).toString(), texts(c.get()).contains("◆ DEBATE"));
    }
}
