package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdbDaemon;

/** Job 5: the ADB key made once, the handshake, and takeOverHome/restoreHomeLauncher's shell commands. */
@RunWith(RobolectricTestRunner.class)
public class AdbTakeOverTest {
    @Test public void takeOverAndRestoreTheHomeLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdbDaemon adbd = new AdbDaemon(5555).start();
        try {
            TvHelpers.takeOverHome(context);
            File key = new File(context.getFilesDir(), "adbkey");
            byte[] keyBytes = Files.readAllBytes(key.toPath());
            assertTrue(new File(context.getFilesDir(), "adbkey.pub").isFile());
            assertEquals(1, adbd.keys.size());
            assertEquals("com.google.android.tvlauncher/.MainActivity", adbd.preferredHome);
            assertEquals("com.google.android.backdrop/.Backdrop", adbd.secure.get("screensaver_components"));
            SharedPreferences prefs = TvHelpers.appPrefs(context);
            assertTrue(prefs.getBoolean("on", false));
            assertEquals(new HashSet<>(Arrays.asList("com.google.android.tvlauncher", "com.google.android.backdrop")),
                    prefs.getStringSet("enabledPkgs", null));
            assertEquals("com.dorravio.home/.OmarchyDream", prefs.getString("ourDream", null));

            assertTrue(TvHelpers.restoreHomeLauncher(context));
            // The same key signs the second handshake.
            assertArrayEquals(keyBytes, Files.readAllBytes(key.toPath()));
            assertEquals(1, adbd.keys.size());
            assertEquals("com.dorravio.home/.MainActivity", adbd.preferredHome);
            assertEquals("com.dorravio.home/.OmarchyDream", adbd.secure.get("screensaver_components"));
            assertEquals("false", adbd.packages.get("com.google.android.tvlauncher")[0]);
            assertFalse(prefs.getBoolean("on", true));
            assertFalse(prefs.contains("enabledPkgs"));
        } finally {
            adbd.close();
        }
    }
}
