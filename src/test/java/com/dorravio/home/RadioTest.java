/*
 * Drives the radio activity, the shared player, its foreground service and the home screen's radio
 * parts under Robolectric, with the keys and clicks a user would use. setUp clears the static
 * player and service flag, pauses the choreographer, tells the MediaPlayer shadow that every
 * source lasts three minutes, and writes a three-song playlist and a two-episode feed into the
 * files directory, where the activity finds them without a fetch. start waits until both lists are
 * loaded before a test acts. tearDown releases the player and stops any HTTP server a test
 * started, so nothing leaks into the next test.
 */
package com.dorravio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dorravio.home.MainActivityTest.key;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.PlaybackItem;
import app.ui.RadioStation;
import app.ui.RadioStationParser;
import app.ui.TimedEntry;
import app.ui.TvSettings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The radio's jobs, each started as the user starts it: keys, rows, the service, the station list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class RadioTest {
    /**
     * Three songs in file order; the second is marked explicit, so turning the explicit setting
     * off has one row to hide, and only the first has an album.
     */
    static final String PLAYLIST = "{\"tracks\":["
            + "{\"title\":\"Hyprland Nights\",\"artist\":\"Tiling Crew\",\"album\":\"Dotfiles\",\"file\":\"a.mp3\"},"
            + "{\"title\":\"Waybar Blues\",\"artist\":\"The Panels\",\"file\":\"b.mp3\",\"explicit\":true},"
            + "{\"title\":\"Neovim Sunrise\",\"artist\":\"Modal Minds\",\"file\":\"c.mp3\"}]}";
    /**
     * Two episodes with enclosure URLs; the first URL becomes the key under which that story's
     * position is stored.
     */
    static final String STORIES = "<rss><channel><title>Omarchy Stories</title>"
            + "<item><title>First Boot</title><itunes:duration>12:30</itunes:duration><description>How it started.</description>"
            + "<enclosure url=\"https://cdn.example.org/ep1.mp3\"/></item>"
            + "<item><title>Theme Wars</title><itunes:duration>25:00</itunes:duration>"
            + "<enclosure url=\"https://cdn.example.org/ep2.mp3\"/></item></channel></rss>";

    Application app;
    /**
     * The last activity built, kept so a test can take it through pause, stop and destroy.
     */
    ActivityController<? extends android.app.Activity> controller;
    /**
     * Set only by tests that need a real HTTP endpoint; tearDown stops it when present.
     */
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The player is a static instance, so without clearing it a player left by an earlier test
        // would be reused.
        RadioPlayer.instance = null;
        RadioService.running = false;
        // The fractal's frame loop reposts every frame: frames come only as the clock advances, as vsync paces them on a TV.
        ShadowChoreographer.setPaused(true);
        // Every media URL "plays" for three minutes: Robolectric's MediaPlayer needs to be told what a source holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        // With these files in place the lists load with no fetch; the last test deletes the
        // playlist file to force one.
        Files.write(new File(app.getFilesDir(), "radio-playlist.json").toPath(), PLAYLIST.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(app.getFilesDir(), "radio-stories.rss").toPath(), STORIES.getBytes(StandardCharsets.UTF_8));
        // Shuffle is forced off so the play order is the file order and every next/previous
        // assertion can name its song.
        app.getSharedPreferences("radiomarchy", 0).edit().clear().putBoolean("shuffle", false).commit();
    }

    @After
    public void tearDown() {
        if (RadioPlayer.instance != null) RadioPlayer.instance.release();
        if (server != null) server.stop(0);
    }

    RadioActivity start(Intent intent) {
        ActivityController<RadioActivity> c = Robolectric.buildActivity(RadioActivity.class, intent).setup();
        controller = c;
        RadioActivity a = c.get();
        // The lists load asynchronously; 3 and 2 are the entry counts of the seeded files, so
        // changing those files means changing this wait too, or every test times out here.
        waitFor(() -> a.songs.size() == 3 && a.episodes.size() == 2);
        // One more frame after loading gives the list its layout and first focus.
        frame();
        return a;
    }

    RadioActivity start() {
        return start(new Intent(app, RadioActivity.class));
    }

    /** Lets one frame pass (layout, first focus), as the paused choreographer draws only as the clock moves. */
    static void frame() {
        // Advances the main looper's clock by 20 ms and runs whatever falls due, which with the
        // paused choreographer is how a frame gets drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void waitFor(BooleanSupplier done) {
        // At most 250 rounds of 20 ms looper time plus 20 ms real sleep; the sleep gives work on
        // other threads time to finish, which idling the main looper alone does not advance.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        // Checked once more after the loop, so a timeout fails here with a message instead of the
        // test going on.
        assertTrue("condition not reached", done.getAsBoolean());
    }

    /**
     * Depth-first walk that appends each TextView's text followed by a newline, giving one line
     * per text in view order.
     */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Clicks the list row whose title is the given text. */
    static void clickRow(RadioActivity a, String title) {
        for (int i = 0; i < a.listLayout.getChildCount(); i++) {
            View row = a.listLayout.getChildAt(i);
            // The title needs a newline on both sides, so it must be a whole TextView's text and
            // not the row's first one; children that are not LinearLayouts are skipped.
            if (row instanceof LinearLayout && text(row).contains("\n" + title + "\n")) {
                row.performClick();
                // A click may post work to the looper; idling runs it before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails with the whole list's text, so the report shows which rows were there.
        throw new AssertionError("no row " + title + " in " + text(a.listLayout));
    }

    @Test
    public void listsLoadFromTheCachedFilesAndThePanesAreChosenWithDigits() {
        RadioActivity a = start();
        assertTrue(text(a.listLayout).contains("Hyprland Nights"));
        // Digit keys choose panes counted from zero: 2 gives pane 1, the stories pane, and 5 gives
        // pane 4, whose rows include the quality setting.
        key(a, KeyEvent.KEYCODE_2);
        assertEquals(1, a.pane);
        assertTrue(a.paneTitle.getText().toString().contains("Omarchy Stories · 2"));
        assertTrue(text(a.listLayout).contains("First Boot"));
        key(a, KeyEvent.KEYCODE_3);
        assertEquals(2, a.pane);
        key(a, KeyEvent.KEYCODE_5);
        assertEquals(4, a.pane);
        assertTrue(text(a.listLayout).contains(a.getString(R.string.radio_quality)));
        ((TextView) a.tabs.get(0)).performClick();
        assertEquals(0, a.pane);
    }

    @Test
    public void transportKeysPlayPauseSkipAndSeek() {
        RadioActivity a = start();
        RadioPlayer p = a.player;
        // Play/pause on a fresh player starts the first song of the unshuffled playlist.
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitFor(() -> p.player != null && p.player.isPlaying());
        assertEquals("Hyprland Nights", p.getCurrentStation().title);
        assertTrue(a.titleText.getText().toString().startsWith("Hyprland Nights"));
        assertTrue(a.artistText.getText().toString().contains("Tiling Crew"));
        assertEquals("Dotfiles", a.albumText.getText().toString());
        key(a, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(p.isPlaying());
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY);
        waitFor(() -> p.player != null && p.player.isPlaying());
        key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Fast-forward jumps 15 s, so against the three-minute length the time reads 00:15 /
        // 03:00.
        assertTrue(p.getPosition() >= 15_000);
        a.updateProgress();
        assertTrue(a.timeText.getText().toString().startsWith("00:15 / 03:00"));
        key(a, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertTrue(p.getPosition() < 15_000);
        key(a, KeyEvent.KEYCODE_MEDIA_NEXT);
        waitFor(() -> p.player != null && p.player.isPlaying());
        assertEquals("Waybar Blues", p.getCurrentStation().title);
        key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Fifteen seconds into a song, previous restarts it; only a second press near its start
        // goes back a song.
        key(a, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Waybar Blues", p.getCurrentStation().title);
        assertTrue(p.getPosition() < 4_000);
        key(a, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Hyprland Nights", p.getCurrentStation().title);
        // the shuffled whole list
        clickRow(a, a.getString(R.string.radio_shuffle_all));
        assertTrue(p.shuffle);
        assertEquals(3, p.playOrder.size());
    }

    @Test
    public void aResumeKeepsTheVolumeTheUserSet() {
        RadioActivity a = start();
        RadioPlayer p = a.player;
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitFor(() -> p.player != null && p.player.isPlaying());
        // Volume 45 of 100 becomes a gain of 0.45; resuming a playing player must keep that gain.
        p.setVolume(45);
        p.resumeOrLoadPlaylist();
        assertEquals(0.45f, p.player.volume, 0.001f);
    }

    @Test
    public void aReferencePastTheLastCodePointKeepsTheEpisodes() throws Exception {
        // &#1114112; is 0x110000, one above the last Unicode code point; the feed must still load,
        // with that reference shown as "?".
        Files.write(new File(app.getFilesDir(), "radio-stories.rss").toPath(),
                STORIES.replace("First Boot", "First Boot &#1114112;").getBytes(StandardCharsets.UTF_8));
        RadioActivity a = start();
        assertEquals("First Boot ?", ((PlaybackItem) a.episodes.get(0)).title);
    }

    @Test
    public void settingsChangeThePlayerOrTheScreenAndPersist() {
        RadioActivity a = start();
        // S toggles shuffle, R steps repeat from 0 to 1, E turns explicit off and so drops the
        // explicit song from the list.
        key(a, KeyEvent.KEYCODE_S);
        assertTrue(a.player.getPreferences().getBoolean("shuffle", false));
        key(a, KeyEvent.KEYCODE_R);
        assertEquals(1, a.player.getPreferences().getInt("repeat", 0));
        key(a, KeyEvent.KEYCODE_E);
        assertFalse(a.player.getPreferences().getBoolean("explicit", true));
        assertFalse(text(a.listLayout).contains("Waybar Blues"));
        // In the settings pane each clicked row advances its stored value one step; the first
        // sleep-timer click sets 15 minutes.
        key(a, KeyEvent.KEYCODE_5);
        clickRow(a, a.getString(R.string.radio_palette));
        assertEquals(1, a.player.getPreferences().getInt("palette", 0));
        clickRow(a, a.getString(R.string.radio_quality));
        assertEquals(1, a.player.getPreferences().getInt("quality", 0));
        clickRow(a, a.getString(R.string.fractal_animation));
        assertEquals("on", a.player.getPreferences().getString("animated", "auto"));
        clickRow(a, a.getString(R.string.radio_fractal));
        // A default of -1 tells an unset scene apart from scene 0.
        assertEquals(0, a.player.getPreferences().getInt("scene", -1));
        boolean autoDemo = a.autoDemo;
        clickRow(a, a.getString(R.string.radio_auto_demo));
        // Compared with the value read before the click, since the starting value is not fixed by
        // this test.
        assertEquals(!autoDemo, a.player.getPreferences().getBoolean("autoDemo", autoDemo));
        clickRow(a, a.getString(R.string.radio_home_music));
        assertTrue(a.player.getPreferences().getBoolean("homeMusic", false));
        clickRow(a, a.getString(R.string.radio_sleep_timer));
        assertEquals(15, a.player.sleepTimerMinutes);
        assertTrue(text(a.listLayout).contains(a.getString(R.string.radio_sleep_minutes, 15)));
    }

    @Test
    public void storiesResumeWhereTheyWereLeft() {
        RadioActivity a = start();
        RadioPlayer p = a.player;
        key(a, KeyEvent.KEYCODE_2);
        clickRow(a, "First Boot");
        waitFor(() -> p.player != null && p.player.isPlaying());
        // The story is seeded at 125 000 ms; pausing stores that under "pos:" plus its enclosure
        // URL.
        p.seekTo(125_000);
        // The idle lets the seek complete before the pause saves the position.
        shadowOf(Looper.getMainLooper()).idle();
        key(a, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(125_000, p.getPreferences().getLong("pos:https://cdn.example.org/ep1.mp3", 0));
        clickRow(a, "Theme Wars");
        waitFor(() -> p.player != null && p.player.isPlaying());
        clickRow(a, "First Boot");
        waitFor(() -> p.player != null && p.player.isPlaying());
        // Reopening the story resumes a little before where it stopped: 125 000 saved, 122 000 ±
        // 500 expected.
        assertEquals(122_000, p.getPosition(), 500);
    }

    @Test
    public void demoOverlayKeysAndSaverMode() {
        RadioActivity a = start();
        // D turns the demo overlay on; while it is on, up steps the palette, right changes the
        // fractal scene, A leaves it, and digit 4 enters it again.
        key(a, KeyEvent.KEYCODE_D);
        assertTrue(a.demoMode);
        assertEquals(View.VISIBLE, a.marquee.getVisibility());
        assertTrue(a.overlayLabel.getText().toString().startsWith("RADIOMARCHY"));
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1, a.player.getPreferences().getInt("palette", 0));
        assertNotNull(a.fractalView);
        int before = a.fractalView.currentIndex;
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertNotEquals(before, a.fractalView.currentIndex);
        key(a, KeyEvent.KEYCODE_A);
        assertFalse(a.demoMode);
        key(a, KeyEvent.KEYCODE_4);
        assertTrue(a.demoMode);
        // The first activity and its player are shut down so the saver run acts only on the new
        // activity.
        controller.pause().stop().destroy();
        a.player.release();

        // The saver extra starts the activity in demo mode playing; media keys leave it open and
        // only A finishes it.
        RadioActivity saver = start(new Intent(app, RadioActivity.class).putExtra("dorravio.saver", true));
        waitFor(() -> saver.player.isPlaying());
        assertTrue(saver.demoMode);
        key(saver, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertFalse(saver.isFinishing());
        key(saver, KeyEvent.KEYCODE_A);
        assertTrue(saver.isFinishing());
    }

    @Test
    public void timedLyricsLineIsHighlighted() {
        RadioActivity a = start();
        PlaybackItem song = (PlaybackItem) a.songs.get(0);
        assertFalse(song.lyricsUrl.isEmpty());
        // The lyrics are put in the cache so no fetch is needed; their start times are 0, 10 000
        // and 20 000 ms.
        a.lyricsCache.put(song.lyricsUrl, new ArrayList<>(Arrays.asList(new TimedEntry(0, "one"),
                new TimedEntry(10_000, "two"), new TimedEntry(20_000, "three"))));
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitFor(a.player::isPlaying);
        a.player.seekTo(12_000);
        shadowOf(Looper.getMainLooper()).idle();
        a.updateProgress();
        // At 12 000 ms the highlighted line is the last one starting at or before that time, the
        // 10 000 ms line at index 1.
        assertEquals(1, a.lyricLine);
        assertTrue(a.lyricsText.getText().toString().startsWith("one\ntwo\nthree"));
    }

    @Test
    public void configuredStationPlaysItsFirstStreamAndPlainHttpIsRefused() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = server.getAddress().getPort();
        server.createContext("/live.pls", ex -> {
            // The .pls names one plain-http stream, the URL the station must end up playing.
            byte[] body = ("[playlist]\nFile1=http://127.0.0.1:" + port + "/stream\n").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        server.start();
        JSONObject radio = new JSONObject().put("allowHttp", true).put("stations", new org.json.JSONArray()
                .put(new JSONObject().put("id", "lan").put("name", "LAN Radio").put("url", "http://127.0.0.1:" + port + "/live.pls")));
        RadioPlayer p = RadioPlayer.getInstance(app);
        RadioStation station = RadioStationParser.findStation("lan", RadioStationParser.parseStations(radio));
        // With allowHttp on, the station parses and plays the first File entry of its .pls.
        p.playStation(station, true);
        waitFor(() -> p.player != null && p.player.isPlaying());
        assertEquals("lan", p.stationId);
        assertEquals("station", p.getCurrentStation().type);
        assertEquals("http://127.0.0.1:" + port + "/stream", p.getCurrentStation().url);

        radio.put("allowHttp", false);
        // With allowHttp off, parsing drops the http station, and replaying the already parsed
        // station ends with currentTitle "playlist".
        assertNull(RadioStationParser.findStation("lan", RadioStationParser.parseStations(radio)));
        p.playStation(station, false);
        waitFor(() -> "playlist".equals(p.currentTitle));
    }

    @Test
    public void serviceNotificationActionsMediaButtonsAndSessionControls() {
        RadioActivity a = start();
        RadioPlayer p = a.player;
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitFor(() -> p.player != null && p.player.isPlaying());
        // Starting playback starts RadioService; Robolectric only records that start, so the test
        // builds the service from the same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(RadioService.class.getName(), started.getComponent().getClassName());

        RadioService service = Robolectric.buildService(RadioService.class, started).create().get();
        // The builder's create() runs only onCreate, so onStartCommand is called by hand to post
        // the foreground notification.
        service.onStartCommand(started, 0, 1);
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification carries 3 actions and the current song's title.
        assertEquals(3, n.actions.length);
        assertEquals("Hyprland Nights", n.extras.getString(Notification.EXTRA_TITLE));
        // The TOGGLE and NEXT actions, the media-button receiver and the session callback all act
        // on the same player instance, so each step follows on from the last.
        service.onStartCommand(new Intent(app, RadioService.class).setAction("com.dorravio.home.radio.TOGGLE"), 0, 2);
        assertFalse(p.isPlaying());
        service.onStartCommand(new Intent(app, RadioService.class).setAction("com.dorravio.home.radio.NEXT"), 0, 3);
        assertEquals("Waybar Blues", p.getCurrentStation().title);

        new RadioService.Buttons().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        assertEquals("Neovim Sunrise", p.getCurrentStation().title);
        // the session's transport controls
        new app.ui.MediaSessionCallback(p).onSkipToPrevious();
        assertEquals("Waybar Blues", p.getCurrentStation().title);
    }

    @Test
    public void homeRadioCardFollowsThePlayer() {
        RadioPlayer p = RadioPlayer.getInstance(app);
        LinearLayout card = new LinearLayout(app);
        TextView title = new TextView(app);
        TextView info = new TextView(app);
        // On attach the listener ties a RadioState for this card to the player; the title's prefix
        // shows idle, playing or paused.
        card.addOnAttachStateChangeListener(new app.ui.ViewAttachListener(new app.ui.RadioState(card, title, info), title, info));
        // The card needs a window to attach to, so a plain activity hosts it.
        controller = Robolectric.buildActivity(android.app.Activity.class).setup();
        controller.get().setContentView(card);
        frame();
        assertEquals("♪ Radio", title.getText().toString());
        p.playOrResume();
        waitFor(() -> p.player != null && p.player.isPlaying());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("♫ Hyprland Nights", title.getText().toString());
        assertEquals("Tiling Crew", info.getText().toString());
        p.togglePlayPause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("‖ Hyprland Nights", title.getText().toString());
    }

    @Test
    public void homeScreenRadioKeyMediaKeysMiniPlayerAndPlaybackMenu() throws Exception {
        // Boot screen off, radio plugin on, the yellow key mapped to the radio, and one 3×2 radio
        // widget on page 1.
        TvSettings.update(app, root -> root.put("bootScreen", "off")
                .put("plugins", new JSONObject().put("radio", true)).put("radio", new JSONObject().put("key", "yellow"))
                .put("widgets", new org.json.JSONArray().put(new JSONObject().put("id", "r").put("type", "radio").put("page", 1)
                        .put("x", 0).put("y", 0).put("w", 3).put("h", 2))));
        MainActivity a = MainActivityTest.start();
        // Yellow starts the player from the home screen; a second press pauses it.
        MainActivityTest.key(a, KeyEvent.KEYCODE_PROG_YELLOW);
        RadioPlayer p = RadioPlayer.instance;
        waitFor(() -> p.isPlaying());
        assertEquals("Hyprland Nights", p.getCurrentStation().title);
        MainActivityTest.key(a, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Waybar Blues", p.getCurrentStation().title);
        MainActivityTest.key(a, KeyEvent.KEYCODE_PROG_YELLOW);
        assertFalse(p.isPlaying());
        // The bar's mini player follows the player; OK on it opens the playback menu, whose rows act on the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView bar = a.contentRows.noticeLabel;
        assertEquals("‖ Waybar Blues — The Panels", bar.getText().toString());
        bar.performClick();
        android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the playback menu skips ahead, from the second song to the third.
        shadowOf(menu).clickOnItem(1);
        assertEquals("Neovim Sunrise", p.getCurrentStation().title);
        // The radio card of widget page 1: laid out on its own page, its buttons drive the player.
        MainActivityTest.key(a, KeyEvent.KEYCODE_CHANNEL_UP);
        for (int i = 0; i < 4; i++) frame();
        assertFalse(a.contentRows.terminal.isShown());
        ViewGroup card = (ViewGroup) a.contentRows.widgetGrid.getChildAt(0);
        assertTrue(card.getWidth() > 0);
        // The button row is the third child of the card's first child; button 0 goes back a song
        // and button 1 toggles playback.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) card.getChildAt(0)).getChildAt(2);
        buttons.getChildAt(0).performClick();
        assertEquals("Waybar Blues", p.getCurrentStation().title);
        boolean playing = p.isPlaying();
        buttons.getChildAt(1).performClick();
        assertNotEquals(playing, p.isPlaying());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(card).contains("Waybar Blues"));
    }

    @Test
    public void pluginsMenuAllowHttpRowShowsAndTogglesWhatTheStationsRead() throws Exception {
        TvSettings.update(app, root -> root.put("bootScreen", "off").put("plugins", new JSONObject().put("radio", true)));
        MainActivity a = MainActivityTest.start();
        frame();
        // The row starts off, then shows on after one click; each pass checks the shown value and
        // that the click stores the opposite value.
        for (boolean on : new boolean[] {false, true}) {
            a.showMenu("plugins", null);
            shadowOf(Looper.getMainLooper()).idle();
            int row = 1;
            while (!MainMenuTest.label(a, row).startsWith("Radio · allow http://")) row++;
            View item = a.menuPopup.itemsContainer.getChildAt(row);
            assertEquals(a.getString(on ? R.string.value_on : R.string.value_off), ((TextView) item.findViewById(R.id.menu_value)).getText().toString());
            item.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(!on, TvSettings.readConfigJson(app).getJSONObject("radio").getBoolean("allowHttp"));
        }
    }

    /** The playlist fetched from radio.omarchy.org names two https WAV songs, which play for their length. */
    @Test
    public void fetchedPlaylistsHttpsSongsPlayForTheirLength() throws Exception {
        // Two WAV files of 2 and 3 s, whose headers give the lengths the player reports.
        File one = MediaFiles.writeWav(new File(app.getCacheDir(), "one.wav"), 2);
        File two = MediaFiles.writeWav(new File(app.getCacheDir(), "two.wav"), 3);
        try (WebStandIn web = new WebStandIn("radio.omarchy.org/tracks/playlist.json", "{\"tracks\":[{\"title\":\"First Song\","
                + "\"file\":\"one.wav\"},{\"title\":\"Second Song\",\"file\":\"two.wav\"}]}",
                "music.example/tracks/one.wav", one, "music.example/tracks/two.wav", two)) {
            // Replaces setUp's fixed three-minute provider with one that reads WAV headers, local
            // or https.
            MediaFiles.install();
            // Without the cached playlist the activity must fetch it, and the fetched list has 2
            // songs.
            new File(app.getFilesDir(), "radio-playlist.json").delete();
            controller = Robolectric.buildActivity(RadioActivity.class).setup();
            RadioActivity a = (RadioActivity) controller.get();
            waitFor(() -> a.songs.size() == 2);
            key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            waitFor(() -> a.player.isPlaying());
            assertEquals("First Song", a.player.getCurrentStation().title);
            key(a, KeyEvent.KEYCODE_MEDIA_NEXT);
            waitFor(() -> a.player.isPlaying());
            assertEquals("Second Song", a.player.getCurrentStation().title);
            // the time shows the song's own length, read from the server
            waitFor(() -> {
                a.updateProgress();
                return a.timeText.getText().toString().contains(" / 00:03");
            });
        }
    }
}
