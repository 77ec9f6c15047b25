package com.dorravio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.TextView;

import app.ui.BackgroundTask3;
import app.ui.CommandRunnable2;
import app.ui.CompanionBubbleView;
import app.ui.LinkService;
import app.ui.OmarchyUtils;
import app.ui.StatusOverlayView;
import app.ui.TrackInfo;
import app.ui.TvSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowToast;

/** Companion bubble, remote key bindings, idle screensaver, link events, update check. */
@RunWith(RobolectricTestRunner.class)
public class HomeKeysEventsTest {

    /** The settings file (dorravio.json) as -Dfiles=DIR/external puts it in place. */
    static void config(String json) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getExternalFilesDir(null), "dorravio.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** The home screen in front, its window focused by the window manager. */
    static ActivityController<MainActivity> front() throws Exception {
        Start.installApps(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        return c.windowFocusChanged(true);
    }

    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A held key: the first auto-repeat arrives before the key comes up. */
    static void held(MainActivity a, int keyCode) {
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
        a.dispatchKeyEvent(down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        a.dispatchKeyEvent(new KeyEvent(now, now + 600, KeyEvent.ACTION_DOWN, keyCode, 1, 0, -1, 0,
                KeyEvent.FLAG_LONG_PRESS));
        a.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (at most 30 s) for the app's thread of this name to end, then runs what it posted to the main looper. */
    public static void join(String threadName) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (threadName.equals(t.getName())) t.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String started(Application app) {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getShortClassName();
    }

    /** BLUE opens the chat; a held MENU expands the bubble, another collapses it, a short one opens the menu. */
    @Test public void blueOpensTheChatAndAHeldMenuExpandsOrCollapsesTheBubble() throws Exception {
        MainActivity a = MainActivityTest.start();
        MainActivityTest.key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        CompanionBubbleView bubble = a.companionBubble;
        assertTrue(bubble.isShown());
        MainActivityTest.key(a, KeyEvent.KEYCODE_PROG_BLUE);
        Intent chat = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(".CompanionChatActivity", chat.getComponent().getShortClassName());
        assertFalse(chat.getBooleanExtra("voice", true));
        held(a, KeyEvent.KEYCODE_MENU);
        assertTrue(bubble.expanded);
        assertEquals("OK: chat", bubble.labelView.getText().toString());
        assertTrue(a.menuPopup == null || !a.menuPopup.popup.isShowing());
        held(a, KeyEvent.KEYCODE_MENU);
        assertFalse(bubble.expanded);
        MainActivityTest.key(a, KeyEvent.KEYCODE_MENU);
        assertTrue(a.menuPopup.popup.isShowing());
    }

    /** A key bound in the settings on a known remote runs its command on the home screen. */
    @Test public void aBoundRemoteKeyRunsItsWorkspaceCommand() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        config("{\"bootScreen\":\"off\",\"keys\":{\"PROG_RED\":{\"single\":{\"action\":\"workspace-3\"}}}}");
        // The remote catalog: one remote of the test's with a red key.
        OmarchyUtils.remotes = OmarchyUtils.parseRemotes("[{\"id\":\"r1\",\"name\":\"Remote\",\"match\":[{\"vendor\":"
                + "\"0x1234\",\"product\":\"0x0001\"}],\"buttons\":[{\"key\":\"PROG_RED\",\"name\":\"Red\"}]}]");
        try {
            ActivityController<MainActivity> home = front();
            KeyMapService service = Robolectric.buildService(KeyMapService.class).create().get();
            long now = SystemClock.uptimeMillis();
            KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED, 0);
            KeyEvent up = KeyEvent.changeAction(down, KeyEvent.ACTION_UP);
            InputDevice remote = InputDeviceBuilder.newBuilder().setName("Remote").setVendorId(0x1234).setProductId(1).build();
            ((ShadowInputEvent) Shadow.extract(down)).setDevice(remote);
            ((ShadowInputEvent) Shadow.extract(up)).setDevice(remote);
            assertTrue(service.onKeyEvent(down));
            assertTrue(service.onKeyEvent(up));
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals("workspace-3", intent.getStringExtra("com.dorravio.home.extra.ACTION"));
            // Android pauses the home screen, hands it the intent and resumes it.
            home.pause().newIntent(intent).resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, home.get().currentMode);
            assertEquals(3, home.get().contentRows.page);
            // The workspace outlives the activity: back to the first for the next start.
            MainActivityTest.key(home.get(), KeyEvent.KEYCODE_BACK);
        } finally {
            OmarchyUtils.remotes = null;
        }
    }

    /** The screensaver starts after the idle time without keys; a key starts the wait again. */
    @Test public void afterTheIdleTimeTheScreensaverStartsAndAKeyPutsItOff() throws Exception {
        config("{\"bootScreen\":\"off\",\"screensaver\":{\"idleSec\":60}}");
        ActivityController<MainActivity> c = front();
        MainActivity a = c.get();
        Application app = a.getApplication();
        idle(50);
        MainActivityTest.key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        idle(50);
        assertNull(started(app));
        idle(11);
        assertEquals(".ScreensaverPreviewActivity", started(app));
        assertTrue(LinkService.screensaverActive);
        // HOME leaves the screensaver state
        c.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        assertFalse(a.screensaverActive);
        assertFalse(LinkService.screensaverActive);
        // In the radio's saver mode the radio comes instead (here as the key command "screensaver" starts it).
        TvSettings.writeConfig(a, json -> json.getJSONObject("screensaver").put("art", "radiomarchy"));
        new CommandRunnable2(9, a, "screensaver").run();
        Intent radio = shadowOf(app).getNextStartedActivity();
        assertEquals(".RadioActivity", radio.getComponent().getShortClassName());
        assertTrue(radio.getBooleanExtra("dorravio.saver", false));
        c.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    }

    /** The dreams follow the system-screensaver setting. */
    @Test public void setDreamsEnabledSwitchesTheDreams() throws Exception {
        MainActivity a = MainActivityTest.start();
        join("dreams");
        PackageManager pm = a.getPackageManager();
        ComponentName omarchy = new ComponentName(a, OmarchyDream.class);
        ComponentName clock = new ComponentName(a, ClockDream.class);
        // At the start the system screensaver is not this app's: ClockDream off, OmarchyDream as in the manifest.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(clock));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(omarchy));
        a.setDreamsEnabled(true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(clock));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(omarchy));
    }

    /** Events from the link reach the home screen: a pairing toast, a settings reload, a lift-off. */
    @Test public void linkEventsChangeWhatTheHomeScreenShows() throws Exception {
        MainActivity a = MainActivityTest.start();
        MainActivityTest.key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        LinkService.broadcast("pcs", new JSONObject().put("paired", "Laptop"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paired with Laptop", ShadowToast.getTextOfLatestToast());
        assertTrue(a.companionBubble.isShown());
        TvSettings.writeConfig(a, json -> json.put("plugins", new JSONObject().put("companionOverlay", false)));
        LinkService.broadcast("config", new JSONObject());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.companionBubble.isShown());
        LinkService.broadcast("liftoff", new JSONObject().put("id", "deploy-1").put("name", "deploy").put("state", "running"));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertEquals("deploy", StatusOverlayView.instance.status.optString("name"));
            assertTrue(StatusOverlayView.instance.isShown());
        } finally {
            StatusOverlayView.instance.dismiss();
        }
    }

    /** A lift-off run again under the same id shows its new result, not the running state. */
    @Test public void liftoffRunAgainUnderTheSameIdShowsItsResult() throws Exception {
        MainActivityTest.key(MainActivityTest.start(), KeyEvent.KEYCODE_DPAD_DOWN);
        for (String state : new String[] {"running", "ok", "running", "ok"}) {
            LinkService.broadcast("liftoff", new JSONObject().put("id", "deploy-2").put("name", "deploy").put("state", state));
            idle(1);
        }
        try {
            assertEquals("ok", StatusOverlayView.instance.status.optString("state"));
        } finally {
            StatusOverlayView.instance.dismiss();
        }
    }

    /** OK on Version in the launcher menu: the update check, which has fetched the release feed on return. */
    static void checkForUpdates(MainActivity a) throws InterruptedException {
        MainActivityTest.key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        a.showMenu("launcher", null);
        String version = a.getString(R.string.setting_version);
        for (int i = 1; i < a.menuPopup.itemsContainer.getChildCount(); i++) {
            TextView label = a.menuPopup.itemsContainer.getChildAt(i).findViewById(R.id.menu_label);
            if (version.equals(label.getText().toString())) a.menuPopup.itemsContainer.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        join("update-check");
    }

    /** An update's APK: this app's package at version code 2, signed (JAR signature) with a new key in keystore. */
    static File updateApk(File dir, File keystore) throws Exception {
        File manifest = new File(dir, "AndroidManifest.xml");
        File apk = new File(dir, "update.apk");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" "
                + "package=\"com.dorravio.home\" android:versionCode=\"2\" android:versionName=\"9.0.0\" />").getBytes(StandardCharsets.UTF_8));
        String jdk = System.getProperty("java.home") + "/bin/";
        for (String[] command : new String[][] {
                {jdk + "keytool", "-genkeypair", "-alias", "dev", "-keyalg", "EC", "-dname", "CN=dev", "-storetype", "PKCS12",
                        "-keystore", keystore.getPath(), "-storepass", "standin"},
                {"aapt2", "link", "-I", "/usr/share/android-framework-res/framework-res.apk", "--manifest", manifest.getPath(), "-o", apk.getPath()},
                {jdk + "jarsigner", "-keystore", keystore.getPath(), "-storepass", "standin", apk.getPath(), "dev"}}) {
            assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        }
        return apk;
    }

    /** The update check through its fetch: the feed names a newer release; Install downloads and checks it and starts the install. */
    @Test @Config(shadows = {ApkArchives.class, ApkArchives.Session.class})
    public void theUpdateCheckFetchesTheReleaseDownloadsItAndStartsTheInstall() throws Exception {
        File dir = Files.createTempDirectory("update").toFile();
        File keystore = new File(dir, "dev.p12");
        String asset = "github.com/example-user/dorravio/releases/download/v9.0.0/omarchytv-release-9.0.0.apk";
        try (WebStandIn web = new WebStandIn("api.github.com/repos/example-user/dorravio/releases", "[{\"assets\":[{\"name\":"
                + "\"omarchytv-release-9.0.0.apk\",\"browser_download_url\":\"https://" + asset + "\"}]}]", asset, updateApk(dir, keystore))) {
            MainActivity a = MainActivityTest.start();
            ApkArchives.signApp(a.getApplication(), keystore.getPath());
            shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
            checkForUpdates(a);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Update available: 9.0.0", shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            join("update");
            // Android asks the user to confirm the install that the app committed
            assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(a.getApplication()).getNextStartedActivity().getAction());
            StatusOverlayView.instance.dismiss();
        }
    }

    /** A release older than the installed version is no update. */
    @Test public void theUpdateCheckOffersNoOlderRelease() throws Exception {
        String asset = "github.com/example-user/dorravio/releases/download/v0.9.4/omarchytv-release-0.9.4.apk";
        try (WebStandIn web = new WebStandIn("api.github.com/repos/example-user/dorravio/releases", "[{\"assets\":[{\"name\":"
                + "\"omarchytv-release-0.9.4.apk\",\"browser_download_url\":\"https://" + asset + "\"}]}]")) {
            checkForUpdates(MainActivityTest.start());
            assertEquals("No update: version 1.0.0 is the newest", ShadowToast.getTextOfLatestToast());
        }
    }

    /** The update check's failure shows; a found release installs with its progress in the overlay. */
    @Test public void theUpdateCheckShowsItsFailureAndAnInstallItsProgress() throws Exception {
        MainActivity a = MainActivityTest.start();
        checkForUpdates(a);
        // No web stand-in here: the release feed cannot be reached.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Update check failed: "));
        // A newer release as the check hands it on: the dialog, then Install shows the download in the overlay.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        new BackgroundTask3(a, new TrackInfo(1000, "9.0.0", "https://127.0.0.1:9/omarchytv-release-9.0.0.apk", ""), "1.0.0", 8).run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update available: 9.0.0", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StatusOverlayView overlay = StatusOverlayView.instance;
        assertNotNull(overlay);
        try {
            assertEquals("DorraVio 9.0.0", overlay.status.optString("name"));
            join("update");
            assertEquals("failed", overlay.status.optString("state"));
            assertEquals("DorraVio 9.0.0", overlay.status.optString("name"));
            assertEquals(1, overlay.status.getJSONArray("tail").length());
        } finally {
            overlay.dismiss();
        }
    }
}
