/*
 * Opens the home screen with a local ADB daemon listening on port 5555 and presses General ›
 * Original launcher twice. After the first press it checks the ADB key files, the preferred home,
 * the screensaver and the saved preferences. After the second it checks that the same key was
 * reused and that home and screensaver point back to this app.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.AdbDaemon;

/** The ADB key made once, the handshake, and takeOverHome/restoreHomeLauncher's shell commands, from General › Original launcher. */
@RunWith(RobolectricTestRunner.class)
public class AdbTakeOverTest {
    /** OK on the General menu's Original launcher row: its thread runs, and the toast it posts is returned. */
    static String pressOriginalLauncher(MainActivity home) throws Exception {
        // Menu items come back as Object and are cast to TextUpdate, and the row is matched by its
        // key against the string resource.
        for (Object o : home.buildMainMenu().items) {
            TextUpdate row = (TextUpdate) o;
            if (!home.getString(R.string.setting_original_launcher).equals(row.key)) continue;
            row.action.handle(row);
            // The action works on a thread named "originale", so each such thread is joined for up
            // to 20 s before the toast is read.
            for (Thread t : Thread.getAllStackTraces().keySet()) if ("originale".equals(t.getName())) t.join(20000);
            // Idling the main looper lets the toast posted from that thread appear before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            return ShadowToast.getTextOfLatestToast();
        }
        // Reached only when no menu row carries the Original launcher key.
        throw new AssertionError("no Original launcher row");
    }

    @Test public void takeOverAndRestoreTheHomeLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdbDaemon adbd = new AdbDaemon(5555).start();
        ActivityController<MainActivity> controller = null;
        try {
            // General › Original launcher, off: the original launcher is made Home through ADB
            controller = AmbilightTest.home(context, json -> { });
            MainActivity home = controller.get();
            assertEquals(home.getString(R.string.original_enabled), pressOriginalLauncher(home));
            // The key pair is written to adbkey and adbkey.pub in the files dir. Its bytes are
            // kept so they can be compared after the second press.
            File key = new File(context.getFilesDir(), "adbkey");
            byte[] keyBytes = Files.readAllBytes(key.toPath());
            assertTrue(new File(context.getFilesDir(), "adbkey.pub").isFile());
            // The daemon has seen exactly one key after the first handshake.
            assertEquals(1, adbd.keys.size());
            // The first press makes the TV launcher the preferred home and its backdrop the
            // screensaver.
            assertEquals("com.google.android.tvlauncher/.MainActivity", adbd.preferredHome);
            assertEquals("com.google.android.backdrop/.Backdrop", adbd.secure.get("screensaver_components"));
            SharedPreferences prefs = TvHelpers.appPrefs(context);
            // The preferences record that the takeover is on, which packages were enabled, and
            // this app's own screensaver component in ourDream.
            assertTrue(prefs.getBoolean("on", false));
            assertEquals(new HashSet<>(Arrays.asList("com.google.android.tvlauncher", "com.google.android.backdrop")),
                    prefs.getStringSet("enabledPkgs", null));
            assertEquals("com.dorravio.home/.OmarchyDream", prefs.getString("ourDream", null));

            // pressed again: this launcher is Home again
            assertEquals(home.getString(R.string.original_home_restored), pressOriginalLauncher(home));
            // The same key signs the second handshake.
            assertArrayEquals(keyBytes, Files.readAllBytes(key.toPath()));
            // Still one key on the daemon, so the second handshake did not add a new one.
            assertEquals(1, adbd.keys.size());
            // Home and the screensaver point back at this app's MainActivity and OmarchyDream.
            assertEquals("com.dorravio.home/.MainActivity", adbd.preferredHome);
            assertEquals("com.dorravio.home/.OmarchyDream", adbd.secure.get("screensaver_components"));
            // The daemon's entry for the TV launcher package now starts with "false".
            assertEquals("false", adbd.packages.get("com.google.android.tvlauncher")[0]);
            // Turning the takeover off clears the on flag and removes the saved package set.
            assertFalse(prefs.getBoolean("on", true));
            assertFalse(prefs.contains("enabledPkgs"));
        } finally {
            AmbilightTest.close(controller);
            adbd.close();
        }
    }
}
