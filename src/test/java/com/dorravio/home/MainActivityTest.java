/*
 * Tests run the launcher home screen with the sample apps Start installs and drive it with remote
 * keys. They check the header, the app row, the workspaces, the boot screen, the backdrop, the
 * tile menu, the settings page and the weather panel. start installs the apps, builds MainActivity
 * and hands it to Start.followFocus. key sends a down and up pair and idles the main looper, so
 * posted work lands before the asserts. The lights and menu tests share these helpers. Some state
 * outlives an activity, such as BootView.current, the current page and the saved tile order, so
 * tests reset it where they depend on it.
 */
package com.dorravio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.ui.BootView;
import app.ui.FocusBorderDrawable;
import app.ui.FractalBackdrop;
import app.ui.HomeView;
import app.ui.LinkService;
import app.ui.TvSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

/** The home screen as Android starts it (HOME / LEANBACK launcher), with the runner's three sample apps. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Apps are installed before the build, so the first layout already has their tiles;
     * followFocus runs after setup, once the views exist.
     */
    static MainActivity start() throws Exception {
        Start.installApps(RuntimeEnvironment.getApplication());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.followFocus(a);
        return a;
    }

    /** A press as the remote sends it, the first one taking the boot screen away. */
    static void key(Activity a, int keyCode) {
        // The first press only takes the boot screen away, which is why tests send DPAD_DOWN
        // before the keys they check.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each label is followed by a comma, so a check for "Music," matches a whole label and not a
     * prefix of a longer one.
     */
    static String rowLabels(HomeView home) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < home.appList.getItemCount(); i++) labels.append(home.appList.getLabelAt(i)).append(',');
        return labels.toString();
    }

    @Test
    public void firstFrameShowsHeaderTabsAndAppRow() throws Exception {
        MainActivity a = start();
        HomeView home = a.contentRows;
        // The home view sits straight in the activity's container and has a palette once started.
        assertSame(a.container, home.getParent());
        assertNotNull(home.palette);
        assertTrue(home.header.isShown());
        // Five workspace tabs, labelled 1 to 5, are all visible.
        for (int i = 0; i < 5; i++) {
            assertEquals(String.valueOf(i + 1), home.tabs[i].getText().toString());
            assertEquals(View.VISIBLE, home.tabs[i].getVisibility());
        }
        assertTrue(home.appsRow.isShown());
        for (String label : new String[]{"Video", "Music", "News"}) assertTrue(rowLabels(home).contains(label + ","));
        // The row has a tile per app after the leading TV tile, and shows those that fit.
        assertEquals(home.appList.getItemCount() + 1, home.appsAdapter.getItemCount());
        // More than one child means at least one app tile is laid out beside the TV tile.
        assertTrue(home.appsRow.getChildCount() > 1);
    }

    @Test
    public void okOnAnAppTileLaunchesIt() throws Exception {
        MainActivity a = start();
        HomeView home = a.contentRows;
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        // After that first key, BootView.current is cleared.
        assertEquals(null, BootView.current);
        int music = -1;
        // Finds Music's index in the app list; its tile is one further on because tile 0 is TV. If
        // Music were missing, -1 + 1 would focus the TV tile instead.
        for (int i = 0; i < home.appList.getItemCount(); i++) if ("Music".equals(home.appList.getLabelAt(i))) music = i;
        home.focusAppTile(music + 1);
        shadowOf(Looper.getMainLooper()).idle();
        key(a, KeyEvent.KEYCODE_ENTER);
        // OK on the tile starts Music's launch intent, package com.example.music.
        Intent started = shadowOf(a.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.example.music", started.getComponent().getPackageName());
    }

    @Test
    public void digitsSwitchWorkspacesAndBackReturnsToTheFirst() throws Exception {
        MainActivity a = start();
        HomeView home = a.contentRows;
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        // Digit 3 sets both the mode and the page to 3 and shows the apps page. Digit 2 shows the
        // TV page, and BACK returns to 1 and the app row.
        key(a, KeyEvent.KEYCODE_3);
        assertEquals(3, a.currentMode);
        assertEquals(3, home.page);
        assertTrue(home.appsPage.isShown());
        key(a, KeyEvent.KEYCODE_2);
        assertEquals(2, home.page);
        assertTrue(home.tvPage.isShown());
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(1, a.currentMode);
        assertEquals(1, home.page);
        assertTrue(home.appsRow.isShown());
    }

    @Test
    public void channelKeysStepThroughTheWorkspaces() throws Exception {
        MainActivity a = start();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        // CHANNEL_UP steps from workspace 1 to 2, and CHANNEL_DOWN steps back to 1.
        key(a, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(2, a.currentMode);
        key(a, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(1, a.currentMode);
    }

    /** The boot screen shows once per boot over the home screen, and any key takes it away. */
    @Test
    public void bootScreenShowsOncePerBootAndAnyKeyDismissesIt() throws Exception {
        if (BootView.current != null) BootView.current.hide(); // one an earlier test's home screen left up
        MainActivity a = start();
        // start puts the boot screen on the activity container.
        BootView boot = BootView.current;
        assertSame(a.container, boot.getParent());
        // MENU only dismisses the boot screen: the view is detached, and no menu popup is created.
        key(a, KeyEvent.KEYCODE_MENU);
        assertEquals(null, BootView.current);
        assertEquals(null, boot.getParent());
        assertEquals(null, a.menuPopup);
        // A second start in the same boot shows no boot screen.
        start();
        assertEquals(null, BootView.current);
    }

    /** The fractal backdrop over the wallpaper cross-fades to the next image every 12 s. */
    @Test
    public void fractalBackdropCrossFadesToTheNextImage() throws Exception {
        // frames come as the clock moves, as in Start: the home screen redraws some views every frame
        ShadowChoreographer.setPaused(true);
        // Fractal wallpaper with the boot screen off, so no boot overlay covers the views checked.
        TvSettings.update(RuntimeEnvironment.getApplication(), root -> root.put("wallpaper", "radiomarchy:fractals").put("bootScreen", "off"));
        MainActivity home = start();
        View bg = home.findViewById(R.id.bg);
        ViewGroup parent = (ViewGroup) bg.getParent();
        // The backdrop container is the sibling right after the bg view, so it draws just above
        // the wallpaper.
        assertSame(FractalBackdrop.container, parent.getChildAt(parent.indexOfChild(bg) + 1));
        assertEquals(1f, FractalBackdrop.imageA.getAlpha(), 0f);
        assertEquals(0f, FractalBackdrop.imageB.getAlpha(), 0f);
        // Steps in 50 ms slices up to 13,700 ms, the 12 s wait plus 1,700 ms. By then exactly one
        // cycle has finished, with image A faded out and image B fully shown.
        for (int ms = 0; ms < 12_000 + 1_700; ms += 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(1, FractalBackdrop.cycleCount);
        assertNotNull(FractalBackdrop.imageB.getDrawable());
        assertEquals(0f, FractalBackdrop.imageA.getAlpha(), 0f);
        assertEquals(1f, FractalBackdrop.imageB.getAlpha(), 0f);
    }

    @Test
    public void homePressReturnsToWorkspaceOneAndDestroyReleases() throws Exception {
        Start.installApps(RuntimeEnvironment.getApplication());
        // The controller is kept to send a new intent and to drive the lifecycle to destroy.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_4);
        assertEquals(4, a.currentMode);
        // A HOME intent to the running activity brings it back from workspace 4 to 1, for both the
        // mode and the page.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.currentMode);
        assertEquals(1, a.contentRows.page);
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // While alive, the activity has its network callback registered with ConnectivityManager
        // and its listener in LinkService.listeners. pause, stop and destroy must remove both.
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(a.networkCallback));
        assertTrue(LinkService.listeners.contains(a.serviceListener));
        controller.pause().stop().destroy();
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(a.networkCallback));
        assertFalse(LinkService.listeners.contains(a.serviceListener));
    }

    @Test
    public void dpadMovesFocusOverTheRowAndTheFrameFollows() throws Exception {
        MainActivity a = start();
        HomeView home = a.contentRows;
        // The first DPAD_DOWN takes the boot screen away. The second DPAD_DOWN and the RIGHT bring
        // focus onto tile 1, the first app after TV.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        View tile = home.appsRow.getChildAt(1);
        assertTrue(tile.isFocused());
        assertEquals(1, home.lastTile);
        // Tile 1 maps to app index 0, so the row title shows that app's label. The focus frame's
        // selected flag is set on tile 1 and cleared on tile 0.
        assertEquals(home.appList.getLabelAt(0), home.appsTitle.getText().toString());
        assertTrue(((FocusBorderDrawable) ((FrameLayout) tile).getForeground()).selected);
        assertTrue(!((FocusBorderDrawable) ((FrameLayout) home.appsRow.getChildAt(0)).getForeground()).selected);
    }

    @Test
    public void headerClockTicksAndNetworkLabelFollowsTheNetwork() throws Exception {
        MainActivity a = start();
        HomeView home = a.contentRows;
        // The header clock should end with the current time in the default locale's "h:mm a" form.
        String time = new java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault()).format(new java.util.Date());
        assertTrue(home.clockLabel.getText().toString().endsWith(time));
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        // The active network now reports Ethernet; the labels only take it in at the next periodic
        // refresh.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The minute refresh takes the new network into the label and the status lines.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The hint view shows the network name alone, while the status label only contains it.
        assertEquals("Ethernet", a.hintView.getText().toString());
        assertTrue(home.statusLabel.getText().toString().contains("Ethernet"));
    }

    /** A held key: the view's long-press check runs before the key comes up. */
    static void longPress(MainActivity a, int keyCode) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // 600 ms of the main looper's clock pass while the key is held, so the long-press timeout
        // must fall within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressOpensTheTileMenuAndMoveKeepsOrCancelsTheOrder() throws Exception {
        MainActivity a = start();
        HomeView home = a.contentRows;
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The order before the move, compared after a cancelled move and again after a kept one.
        String before = rowLabels(home);
        longPress(a, KeyEvent.KEYCODE_ENTER);
        assertTrue(a.menuPopup.popup.isShowing());
        // The first row of the menu is Move.
        assertTrue(a.menuPopup.itemsContainer.getChildAt(1).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // tileIndex 0 means the first app is being moved, and -1 means no move is in progress.
        assertEquals(0, home.tileIndex);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        // BACK cancels the move: the step right is undone and the labels match the saved order.
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(-1, home.tileIndex);
        assertEquals(before, rowLabels(home));
        home.focusAppTile(1);
        shadowOf(Looper.getMainLooper()).idle();
        longPress(a, KeyEvent.KEYCODE_ENTER);
        a.menuPopup.itemsContainer.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        // ENTER keeps the move: the first app swaps places with the second.
        key(a, KeyEvent.KEYCODE_ENTER);
        assertEquals(-1, home.tileIndex);
        String[] l = before.split(",");
        // Builds the expected order. For example, if before were "Music,Video,News,", l[0] and
        // l[1] are 5 letters each, so substring(12) is "News," and the result is
        // "Video,Music,News,".
        String moved = l[1] + "," + l[0] + "," + before.substring(l[0].length() + l[1].length() + 2);
        assertEquals(moved, rowLabels(home));
        // The order survives a restart.
        assertEquals(moved, rowLabels(start().contentRows));
    }

    @Test
    public void tabsOpenThePagesAndSettingsRowsRunTheirCommands() throws Exception {
        MainActivity a = start();
        HomeView home = a.contentRows;
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        View[] pages = {home.appsRow, home.tvPage, home.appsPage, home.pcPage, home.settingsPage};
        // Walks the tabs from 5 down to 1, so each ENTER changes the page; tab i opens page i + 1
        // and shows pages[i].
        for (int i = 4; i >= 0; i--) {
            home.tabs[i].requestFocus();
            key(a, KeyEvent.KEYCODE_ENTER);
            assertEquals(i + 1, home.page);
            assertTrue(pages[i].isShown());
        }
        home.tabs[4].requestFocus();
        key(a, KeyEvent.KEYCODE_ENTER);
        // Rows: android settings, ..., text tiles (8), ..., the main menu (12).
        home.settingsRows.getChildAt(0).performClick();
        // Row 0 starts the Android settings screen.
        assertEquals("android.settings.SETTINGS", shadowOf(a.getApplication()).getNextStartedActivity().getAction());
        boolean textTiles = app.ui.TvSettings.loadCached(a).textTiles;
        // Row 8 toggles textTiles. Two clicks bring it back to the starting value, so the saved
        // setting ends as it began.
        home.settingsRows.getChildAt(8).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!textTiles, app.ui.TvSettings.loadCached(a).textTiles);
        home.settingsRows.getChildAt(8).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(textTiles, app.ui.TvSettings.loadCached(a).textTiles);
        // Row 12 opens the main menu popup over the settings page.
        home.settingsRows.getChildAt(12).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.menuPopup.popup.isShowing());
        // The page outlives the activity: back to the first for the next start.
        a.menuPopup.dismiss();
        home.tabs[0].requestFocus();
        key(a, KeyEvent.KEYCODE_ENTER);
        assertEquals(1, home.page);
    }

    /** The weather panel finds the place by IP and shows its forecast; a searched city takes its place. */
    @Test
    public void weatherPanelShowsTheForecastOfThePlaceFoundOrSearched() throws Exception {
        // The current temperature 21.4 should show rounded as 21°. forecastDays[0] takes the
        // second daily entry, a Thursday, and shows its min and max as 9°/18°.
        String forecast = "{\"current\":{\"temperature_2m\":21.4,\"weather_code\":1},\"daily\":{\"time\":[\"2026-12-16\","
                + "\"2026-12-17\"],\"weather_code\":[1,3],\"temperature_2m_max\":[23,18],\"temperature_2m_min\":[12,9]}}";
        // Each listed path gets its fixed answer. The IP lookup gives Milan with its coordinates,
        // the forecast gives the JSON above, and the geocoding search gives one result, Turin in
        // Piedmont.
        try (WebStandIn web = new WebStandIn("ipapi.co/json/index", "{\"latitude\":45.46,\"longitude\":9.19,\"city\":\"Milan\"}",
                "api.open-meteo.com/v1/forecast", forecast, "geocoding-api.open-meteo.com/v1/search",
                "{\"results\":[{\"name\":\"Turin\",\"latitude\":45.07,\"longitude\":7.69,\"admin1\":\"Piedmont\"}]}")) {
            MainActivity a = start();
            HomeView home = a.contentRows;
            // waitFor polls until the fetch done off the main thread has drawn the rounded
            // temperature.
            RadioTest.waitFor(() -> home.weatherTemp.getText().toString().equals("21\u00b0"));
            assertEquals("Milan \u00b7 partly cloudy", home.weatherCondition.getText().toString());
            assertEquals("Thu", home.forecastDays[0].getText().toString());
            assertEquals("9\u00b0/18\u00b0", home.forecastTemps[0].getText().toString());
            // OK on the panel: its menu's city row asks for a place, the search lists it, OK picks it
            home.weatherPanel.performClick();
            // The row clicked is the one whose label is the wm_color_temp string. It opens the
            // text dialog that Turin is typed into.
            LightsMenuTest.click(a, a.getString(R.string.wm_color_temp));
            LightsMenuTest.type("Turin");
            // Waits on the dorravio-geocode work so the result row is listed before it is clicked.
            HomeKeysEventsTest.join("dorravio-geocode");
            LightsMenuTest.click(a, "Turin, Piedmont");
            RadioTest.waitFor(() -> home.weatherCondition.getText().toString().startsWith("Turin"));
            // The chosen place's latitude, 45.07, is saved within 0.001.
            assertEquals(45.07, TvSettings.loadCached(a).weatherLat, 0.001);
        }
    }
}
