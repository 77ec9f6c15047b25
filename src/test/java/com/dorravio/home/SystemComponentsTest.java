/*
 * Drives the app's dreams, preview screen, boot receiver, services, key mapping and drawing views
 * under Robolectric. Each component is started through Start or Robolectric's builders, and the
 * paused main looper is then advanced with idleFor to reach timed behaviour. Tests share the
 * application from RuntimeEnvironment and read launches from its shadow's queue of started
 * activities, where each getNextStartedActivity pops the next intent in order. installStockHome
 * makes another launcher the resolved home, giving HomeCheck and HomeOverride something to react
 * to. drawn turns a view's recorded canvas calls into text so two frames can be compared.
 */
package com.dorravio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import app.ui.HomeUtils;
import app.ui.LinkService;
import app.ui.TvSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The screensavers and the system components, each started as Android starts it (see Start). */
@RunWith(RobolectricTestRunner.class)
public class SystemComponentsTest {

    /**
     * The application of the current test; started activities, preferences and the package manager
     * are all read through its shadow.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Advances the main looper's clock by ms and runs every message that falls due in that span;
     * under the paused looper, delayed posts run only when the clock is moved like this.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void clockDreamFadesInThenMovesAndChangesItsGlowEveryMinute() throws Exception {
        ClockDream dream = Robolectric.buildService(ClockDream.class).create().get();
        Start.attachDream(dream);
        // Two seconds lets the fade-in reach full opacity, checked within 0.01.
        idleFor(2_000);
        assertEquals(1f, dream.clockView.getAlpha(), 0.01f);
        int index = dream.colorIndex;
        float x = dream.clockView.getX(), y = dream.clockView.getY();
        // Seventy seconds crosses one minute mark, so one colour step is expected: from index 2 in
        // a palette of 6 the next is 3, and from 5 it wraps to 0.
        idleFor(70_000);
        assertEquals((index + 1) % dream.palette.length, dream.colorIndex);
        assertEquals(dream.palette[dream.colorIndex], dream.color);
        // Either coordinate changing counts as a move, since the new place may share x or y with
        // the old one.
        assertTrue(x != dream.clockView.getX() || y != dream.clockView.getY());
        // The move must leave the clock fully visible, not faded out.
        assertEquals(1f, dream.clockView.getAlpha(), 0.01f);
    }

    @Test
    public void omarchyDreamRunsTheSaverAndStopsWithTheDream() throws Exception {
        OmarchyDream dream = Robolectric.buildService(OmarchyDream.class).create().get();
        Activity host = Start.attachDream(dream);
        // One second lets the renderer build its web view before the checks.
        idleFor(1_000);
        assertNotNull(dream.renderer.webView);
        assertFalse(dream.renderer.destroyed);
        // The renderer's container must be the first child of the host's content view, which is
        // what the dream shows.
        assertSame(dream.renderer.container, ((android.view.ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0));
        // Stopping is called directly; destroyed set and webView nulled show the renderer was torn
        // down with the dream.
        dream.onDreamingStopped();
        assertTrue(dream.renderer.destroyed);
        assertNull(dream.renderer.webView);
    }

    @Test
    public void previewFallsBackToTheAquariumThenMuteHidesItAndAnyKeyFinishes() {
        // The timeout extra gives the page 2000 ms to answer before the fallback; it is checked
        // below as ss.timeoutMs.
        Intent intent = new Intent(app, ScreensaverPreviewActivity.class)
                .putExtra("dorravio.effect", "matrix").putExtra("dorravio.timeout", 2000L);
        ActivityController<ScreensaverPreviewActivity> controller =
                Robolectric.buildActivity(ScreensaverPreviewActivity.class, intent).setup();
        ScreensaverPreviewActivity activity = controller.get();
        assertEquals(2000L, activity.ss.timeoutMs);
        // 2500 ms is 500 ms past that deadline, so the fallback timer has fired.
        idleFor(2_500);
        // the page did not answer in time: the native aquarium took over
        assertNull(activity.ss.webView);
        assertNotNull(activity.ss.nativeClock);
        // KEYCODE_M hides nativeClock but, unlike other keys, leaves the activity running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M));
        assertEquals(View.GONE, activity.ss.nativeClock.getVisibility());
        assertFalse(activity.isFinishing());
        // Any other key, here DPAD_CENTER, finishes the preview.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(activity.isFinishing());
    }

    /** Another launcher is installed and is the default home (the state in which the app asks to be home). */
    void installStockHome() {
        ComponentName stock = new ComponentName("com.stock.home", "com.stock.home.Launcher");
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        // Makes the launcher an installed activity so the resolve info points at a real entry.
        info.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(stock);
        // Registers it as the answer to a MAIN/HOME query, which is how the default home is
        // resolved in these tests.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), info);
    }

    @Test
    public void homeCheckAsksToBecomeHomeOncePerBoot() {
        installStockHome();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(new ComponentName(app, HomeCheck.class));
        // The receiver is called directly rather than through a broadcast, so its result shows up
        // on the application's started-activity queue.
        new HomeCheck().onReceive(app, boot);
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), asked.getComponent().getClassName());
        // The homeCheck extra marks this MainActivity launch as the boot question.
        assertTrue(asked.getBooleanExtra("homeCheck", false));
        // A second boot delivery in the same run must start nothing.
        new HomeCheck().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void keepAliveGoesForegroundAndStopsItselfWhenNotNeeded() {
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1.
        ServiceController<OmarchyLink$KeepAlive> controller =
                Robolectric.buildService(OmarchyLink$KeepAlive.class).create().startCommand(0, 1);
        OmarchyLink$KeepAlive service = controller.get();
        // the foreground notification went up first, then came down with the stop (no linked PC)
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After the self-stop HomeUtils.keepAlive is cleared, while LinkService.instance stays
        // set.
        assertNull(HomeUtils.keepAlive);
        assertNotNull(LinkService.instance);
    }

    @Test
    public void updaterDoneStartsTheInstallerOrShowsTheFailure() {
        // The nested intent the installer hands back when the user must confirm.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // STATUS_PENDING_USER_ACTION must lead to starting the nested EXTRA_INTENT.
        new Updater$Done().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        // NEW_TASK is required because the start comes from the application context, not from an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A failure status shows a toast that includes EXTRA_STATUS_MESSAGE.
        new Updater$Done().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no space"));
    }

    @Test
    public void homeOverrideBringsTheHomeBackAtMostFourTimesIn15Seconds() {
        // a takeover in another test (AdbTakeOverTest) holds the override off for 4 s of its clock
        HomeOverride.suppressUntil = 0;
        installStockHome();
        // bind() followed by onServiceConnected brings the service up; connecting puts the
        // resolved home into watchedActivities as package/class.
        HomeOverride service = Robolectric.buildService(HomeOverride.class).create().bind().get();
        service.onServiceConnected();
        assertTrue(service.watchedActivities.contains("com.stock.home/com.stock.home.Launcher"));
        int launches = 0;
        // Six events 1.5 s apart fall at 0, 1.5, 3, 4.5, 6 and 7.5 s, all inside one 15 s window,
        // so the cap of four leaves the last two without a launch.
        for (int i = 0; i < 6; i++) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName("com.stock.home");
            event.setClassName("com.stock.home.Launcher");
            service.onAccessibilityEvent(event);
            // Each bring-back is a start of MainActivity; null means the event was let through.
            Intent back = shadowOf(app).getNextStartedActivity();
            if (back != null) {
                assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
                launches++;
            }
            idleFor(1_500);
        }
        assertEquals(4, launches);
    }

    @Test
    public void omarchyRemotePublishesItselfWhileConnected() {
        // Binding followed by onServiceConnected is the point at which the service publishes
        // itself.
        ServiceController<OmarchyRemote> controller = Robolectric.buildService(OmarchyRemote.class).create().bind();
        OmarchyRemote service = controller.get();
        service.onServiceConnected();
        assertSame(service, OmarchyRemote.instance);
        // Unbinding clears the static instance again.
        controller.unbind();
        assertNull(OmarchyRemote.instance);
    }

    @Test
    public void revertServiceStopsTheBootQuestionAndHandsHomeBack() throws Exception {
        Robolectric.buildService(Watchdog$RevertService.class).create().startCommand(0, 1);
        ShadowApplication shadow = shadowOf(app);
        Intent started = null;
        // Sleeping lets work on other threads proceed, and idling runs whatever they post to the
        // main looper. The loop runs up to 200 rounds of 50 ms, about 10 s, and stops at the first
        // started activity.
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(50);
            idleFor(50);
            started = shadow.getNextStartedActivity();
        }
        assertNotNull(started);
        // The never flag in the home_check preferences is what makes shouldAskAtBoot return false.
        assertTrue(app.getSharedPreferences("home_check", 0).getBoolean("never", false));
        assertFalse(HomeCheck.shouldAskAtBoot(app));
    }

    /**
     * Builds a key event with the given action, code and device id, with repeat, meta and flags at
     * 0, and runs it through Start.filter; true means the service consumed it.
     */
    static boolean key(KeyMapService service, int action, int keyCode, int device) throws Exception {
        return Start.filter(service, new KeyEvent(0, 0, action, keyCode, 0, 0, device, 0));
    }

    @Test
    public void keyMapRunsTheBindingForThePressCountOfAKnownRemotesButton() throws Exception {
        // PROG_RED binds an app to a single press, the radio action to a double press and another
        // app to a long press; that last app is expected to fail to open, as the toast check at
        // the end shows.
        TvSettings.update(app, root -> root.put("keys", new JSONObject().put("PROG_RED",
                new JSONObject().put("single", new JSONObject().put("app", "com.example.music"))
                        .put("double", new JSONObject().put("action", "radio"))
                        .put("long", new JSONObject().put("app", "com.example.gone")))));
        Start.installApps(app);
        KeyMapService service = Robolectric.buildService(KeyMapService.class).create().bind().get();
        // Gets a device id for a remote identified as "0001:0001", so its keys count as coming
        // from a known remote.
        int remote = Start.inputDevice("0001:0001");
        int red = KeyEvent.KEYCODE_PROG_RED;
        // a key from a device that is not a listed remote passes through unbound
        assertFalse(key(service, KeyEvent.ACTION_DOWN, red, -1));
        assertTrue(key(service, KeyEvent.ACTION_DOWN, red, remote));
        key(service, KeyEvent.ACTION_UP, red, remote);
        // 400 ms passes the wait for a second press, so the single-press binding runs.
        idleFor(400);
        assertEquals("com.example.music", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Two presses inside that wait count as a double press.
        for (int i = 0; i < 2; i++) {
            key(service, KeyEvent.ACTION_DOWN, red, remote);
            key(service, KeyEvent.ACTION_UP, red, remote);
        }
        idleFor(400);
        assertEquals("radio", shadowOf(app).getNextStartedActivity().getStringExtra("com.dorravio.home.extra.ACTION"));
        // A press held 600 ms before release counts as long.
        key(service, KeyEvent.ACTION_DOWN, red, remote);
        idleFor(600);
        key(service, KeyEvent.ACTION_UP, red, remote);
        // The long binding's app cannot be started, so a failure toast appears and no activity is
        // queued.
        assertEquals(app.getString(R.string.fmt_bind_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void keyMapMenuBindsAnAppToARemotesButton() throws Exception {
        // The menu path is the button, then the press kind, then bind app, then the app's label.
        MainActivity home = MainActivityTest.start();
        MainActivityTest.key(home, KeyEvent.KEYCODE_DPAD_DOWN);
        home.showMenu("remote-keys", null);
        LightsMenuTest.click(home, "Remote \u00b7 Red");
        LightsMenuTest.click(home, home.getString(R.string.press_single));
        LightsMenuTest.click(home, home.getString(R.string.bind_app));
        LightsMenuTest.click(home, "Music");
        // keyBindings maps a key code to its bindings, with index 0 holding the single press
        // chosen above.
        assertEquals("com.example.music", TvSettings.loadCached(home).keyBindings.get(KeyEvent.KEYCODE_PROG_RED)[0].value);
    }

    /**
     * What a view draws, as Robolectric's default graphics mode records it on the canvas: its bitmaps (the
     * description), then each text, rectangle, path and circle with its place.
     */
    static String drawn(View view) {
        // A canvas without a bitmap is enough, since the legacy shadow records calls rather than
        // drawing pixels.
        android.graphics.Canvas canvas = new android.graphics.Canvas();
        view.draw(canvas);
        org.robolectric.shadows.ShadowLegacyCanvas shadow =
                (org.robolectric.shadows.ShadowLegacyCanvas) org.robolectric.shadow.api.Shadow.extract(canvas);
        // Texts, rectangles, paths and circles are appended in this fixed order after the bitmap
        // description, so two captures compare equal only when the same draws happened.
        StringBuilder out = new StringBuilder(shadow.getDescription()).append('\n');
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            org.robolectric.shadows.ShadowCanvas.TextHistoryEvent e = shadow.getDrawnTextEvent(i);
            out.append("text ").append(e.text).append(' ').append(e.x).append(',').append(e.y).append('\n');
        }
        for (int i = 0; i < shadow.getRectPaintHistoryCount(); i++) out.append("rect ").append(shadow.getDrawnRect(i).rect).append('\n');
        for (int i = 0; i < shadow.getPathPaintHistoryCount(); i++) out.append("path ").append(shadow.getDrawnPath(i)).append('\n');
        for (int i = 0; i < shadow.getCirclePaintHistoryCount(); i++) {
            org.robolectric.shadows.ShadowCanvas.CirclePaintHistoryEvent e = shadow.getDrawnCircle(i);
            out.append("circle ").append(e.centerX).append(',').append(e.centerY).append(' ').append(e.radius).append('\n');
        }
        return out.toString();
    }

    @Test
    public void aquariumAdvancesFrameByFrameAndWallpaperDrawsItsBackground() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app.ui.AquariumView aquarium = new app.ui.AquariumView(activity);
        activity.setContentView(aquarium);
        // restart starts the animation, and the 640x360 measure and layout give it a size to draw
        // into.
        aquarium.restart();
        aquarium.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        aquarium.layout(0, 0, 640, 360);
        // 500 ms lets the first frames run, which must include text.
        idleFor(500);
        String first = drawn(aquarium);
        assertTrue(first.contains("text "));
        idleFor(1_500);
        // 1.5 s later the recorded frame must differ.
        assertNotEquals(first, drawn(aquarium));
        // Pausing stops the frames before the wallpaper part.
        aquarium.pause();

        WallpaperView wallpaper = new WallpaperView(activity, null);
        // Layout gives wallpaperBitmap, and its description must appear among the bitmaps drawn.
        wallpaper.layout(0, 0, 640, 360);
        assertNotNull(wallpaper.wallpaperBitmap);
        assertTrue(drawn(wallpaper).contains(shadowOf(wallpaper.wallpaperBitmap).getDescription()));
    }
}
