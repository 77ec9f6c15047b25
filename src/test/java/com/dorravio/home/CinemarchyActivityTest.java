/*
 * Tests the Cinemarchy screen under Robolectric by pressing keys, clicking rows and typing
 * commands, then checking its item list, the activities it starts, its toasts and its saved
 * settings. Before each test a channel feed dated one day back goes into the cache, and start()
 * waits until the screen has finished loading it. Playlists and the programme guide likewise come
 * from cache files named after their URL's hash. The key, command and await helpers idle the main
 * looper after each action, so posted UI work has run before assertions. Settings are written
 * through TvSettings before start() and read back through cinemarchy().
 */
package com.dorravio.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.tv.TvContract;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.ui.ListEntry;
import app.ui.TvSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Cinemarchy screen, one test each; feeds and playlists come from cache files only. */
@RunWith(RobolectricTestRunner.class)
public class CinemarchyActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Publication time one day back, cut to whole seconds: for example 1,700,000,123,456 ms
     * becomes 1,700,000,123,000, then minus 86,400,000 gives 1,699,913,723,000. The feed dates
     * carry only seconds, so the time parsed back equals this value exactly, which the dhhLastSeen
     * assertion relies on.
     */
    private final long published = System.currentTimeMillis() / 1000 * 1000 - 86400000L;

    /** A fresh feed cache, so opening the screen downloads nothing. */
    @Before
    public void feedCache() throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        // The date is written in UTC with a literal Z, so it names the same instant as published
        // whatever the machine's default zone.
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Its one entry becomes the "Fresh upload" row, at index 1 in the tests.
        write(new File(ctx.getCacheDir(), "dhh37-feed.xml"), ("<feed xmlns=\"http://www.w3.org/2005/Atom\" "
            + "xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\"><entry><yt:videoId>AAAAAAAAAAA</yt:videoId>"
            + "<title>Fresh upload</title><published>" + iso.format(new Date(published)) + "</published></entry></feed>")
            .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Kept so a test can drive the lifecycle further, as the handoff test does with pause().
     */
    private ActivityController<CinemarchyActivity> controller;

    private CinemarchyActivity start() throws InterruptedException {
        controller = Robolectric.buildActivity(CinemarchyActivity.class).setup();
        CinemarchyActivity a = controller.get();
        // The feed loads off the main thread; waiting for feedLoading to clear lets the item list
        // settle before any assertion.
        await(() -> !a.feedLoading);
        return a;
    }

    /** An empty cached playlist for url, so adding it loads without a download. */
    private void emptyPlaylist(String url) throws Exception {
        // The name, "m3u-" plus the hex of the URL's String hash, has to match the name the screen
        // derives for that URL; the body is only the header line, so the playlist has no channels.
        write(new File(ctx.getCacheDir(), "m3u-" + Integer.toHexString(url.hashCode())), "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void key(CinemarchyActivity a, int code, int meta) {
        // A full press: down, then up, with the same meta state, so a handler acting on either
        // edge sees the key and Shift combinations reach it.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
        // Runs what the key posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background loads have posted their result. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 seconds, idling the looper each round so results
        // posted by background threads are delivered.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the condition still does not hold after the last round, rather than
        // leaving later assertions to fail less clearly.
        assertTrue(done.getAsBoolean());
    }

    private static void write(File file, byte[] body) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(body);
        }
    }

    private void command(CinemarchyActivity a, String text) {
        a.commandInput.setText(text);
        // IME_ACTION_DONE acts as the keyboard's Done key, which is how the screen takes a typed
        // command.
        a.commandInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject cinemarchy() {
        JSONObject c = TvSettings.readConfigJson(ctx).optJSONObject("cinemarchy");
        // With no cinemarchy section an empty object comes back, so callers then asking
        // getJSONArray, getBoolean or getLong for a key throw JSONException.
        return c == null ? new JSONObject() : c;
    }

    /** The header's wordmark draws the skin's banner as blocks after its scrambled reveal; R replays it. */
    @Test
    public void wordmarkRevealsItsBannerAndRReplaysIt() throws Exception {
        CinemarchyActivity a = start();
        WordmarkView w = a.wordmarkView;
        // The column count must equal the width of the banner's first line.
        assertEquals(w.columns, w.lines[0].length());
        // Width is the columns plus one cell of margin, rounded up: 40 columns of 12.5 px give
        // 512.5, so 513.
        assertEquals((int) Math.ceil(w.columns * w.cell + w.cell), w.getWidth());
        // 700 ms lets the reveal animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // revealed: no scrambled glyph is left and the first letter is a block at the top left
        String drawn = SystemComponentsTest.drawn(w);
        assertFalse(drawn.contains("text "));
        assertTrue(drawn.contains("rect RectF(0.0, 0.0, "));
        // -1 in animStart means no animation is running.
        assertEquals(-1L, w.animStart);
        key(a, KeyEvent.KEYCODE_R, 0);
        assertTrue(w.animStart > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        SystemComponentsTest.drawn(w);
        assertEquals(-1L, w.animStart);
    }

    @Test
    public void sourcesFeedAndWindow() throws Exception {
        TvSettings.update(ctx, root -> {
            JSONArray snippets = new JSONArray();
            // 130 snippets, more than the list builds rows for, to test the row window.
            for (int i = 0; i < 130; i++) snippets.put(new JSONObject().put("title", "Clip " + i).put("url", "https://clips.example/" + i + ".mp4"));
            root.put("cinemarchy", new JSONObject().put("snippets", snippets));
        });
        CinemarchyActivity a = start();
        // Row 0 is the feed's header row, so the cached upload is row 1, badged NEW.
        assertEquals("Fresh upload", a.items.get(1).title);
        assertEquals("[NEW]", a.items.get(1).badge);
        // Number keys 8 down to 1 each select source index key minus one, visiting every source.
        for (int i = 8; i >= 1; i--) {
            key(a, KeyEvent.KEYCODE_0 + i, 0);
            assertEquals(i - 1, a.sourceIndex);
        }
        // Key 6 selects the snippet source: the 130 clips plus one more row make 131 items, yet
        // only 60 row views are built.
        key(a, KeyEvent.KEYCODE_6, 0);
        assertEquals(131, a.items.size());
        assertEquals(60, a.listContainer.getChildCount());
        // After Shift+G and one DPAD_DOWN the window is expected to start at item 30 with focus on
        // "Clip 60".
        key(a, KeyEvent.KEYCODE_G, KeyEvent.META_SHIFT_ON);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertEquals(30, a.scrollOffset);
        assertEquals("Clip 60", a.focusedItem.title);
    }

    @Test
    public void okOpensWhatTheRowIs() throws Exception {
        CinemarchyActivity a = start();
        // Row 1 is the cached upload; clicking it starts the embed player with the video id as
        // yt_id.
        a.listContainer.getChildAt(1).performClick();
        Intent yt = shadowOf(a).getNextStartedActivity();
        assertEquals(YoutubeEmbedActivity.class.getName(), yt.getComponent().getClassName());
        assertEquals("AAAAAAAAAAA", yt.getStringExtra("yt_id"));
        // The first source's last row opens a web address through the url extra.
        a.listContainer.getChildAt(a.items.size() - 1).performClick();
        assertEquals("https://omarchy.org", shadowOf(a).getNextStartedActivity().getStringExtra("url"));

        // The package needs a launcher activity (ACTION_MAIN plus CATEGORY_LAUNCHER) so the app
        // source can list and launch it.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.netflix.ninja";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        shadowOf(ctx.getPackageManager()).installPackage(app);
        ComponentName netflix = new ComponentName("com.netflix.ninja", "com.netflix.ninja.Main");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(netflix);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(netflix, launcher);
        // Key 4 selects the app source: its first row is the installed app, its second opens a web
        // page.
        key(a, KeyEvent.KEYCODE_4, 0);
        assertEquals("Netflix", a.items.get(0).title);
        a.listContainer.getChildAt(0).performClick();
        assertEquals("com.netflix.ninja", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        a.listContainer.getChildAt(1).performClick();
        assertEquals("https://x.com/home", shadowOf(a).getNextStartedActivity().getStringExtra("url"));

        // Key 5 selects the source whose first row opens the system TV channels content URI.
        key(a, KeyEvent.KEYCODE_5, 0);
        a.listContainer.getChildAt(0).performClick();
        assertEquals(TvContract.Channels.CONTENT_URI, shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void queueAddsRefusesAndPlaysInOrder() throws Exception {
        TvSettings.update(ctx, root -> root.put("cinemarchy", new JSONObject().put("snippets", new JSONArray()
            .put(new JSONObject().put("title", "One").put("url", "https://clips.example/1.mp4"))
            .put(new JSONObject().put("title", "Two").put("url", "https://clips.example/2.mp4")))));
        CinemarchyActivity a = start();
        // In the snippet source Q queues the focused row, J moves focus down one row and Q queues
        // the next, leaving two saved entries.
        key(a, KeyEvent.KEYCODE_6, 0);
        key(a, KeyEvent.KEYCODE_Q, 0);
        key(a, KeyEvent.KEYCODE_J, 0);
        key(a, KeyEvent.KEYCODE_Q, 0);
        assertEquals(2, cinemarchy().getJSONArray("queue").length());

        // Key 8 shows the queue itself; Q there is refused with a toast and the saved queue keeps
        // both entries.
        key(a, KeyEvent.KEYCODE_8, 0);
        assertEquals("queue_item", a.items.get(0).kind);
        key(a, KeyEvent.KEYCODE_Q, 0);
        assertEquals(a.getString(R.string.cin_gap10), ShadowToast.getTextOfLatestToast());
        assertEquals(2, cinemarchy().getJSONArray("queue").length());

        // Playing row 1 hands over the whole queue: mode "queue", start index 1 and both URLs in
        // order.
        a.listContainer.getChildAt(1).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(CastPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("queue", play.getStringExtra("omarchy.list.mode"));
        assertEquals(1, play.getIntExtra("omarchy.list.index", -1));
        assertArrayEquals(new String[]{"https://clips.example/1.mp4", "https://clips.example/2.mp4"},
            play.getStringArrayExtra("omarchy.list.urls"));

        // Row 2 clears the queue, after which the first row is a noop entry.
        a.listContainer.getChildAt(2).performClick();
        assertEquals(0, cinemarchy().getJSONArray("queue").length());
        assertEquals("noop", a.items.get(0).kind);
    }

    @Test
    public void iptvPlaylistEpgFavouritesAndLastChannel() throws Exception {
        String m3uUrl = "https://tv.example/list.m3u";
        String epgUrl = "https://tv.example/guide.xml.gz";
        TvSettings.update(ctx, root -> root.put("cinemarchy", new JSONObject().put("iptv", new JSONObject()
            .put("epg", epgUrl).put("playlists", new JSONArray().put(new JSONObject().put("name", "tv").put("url", m3uUrl))))));
        // Two channels: one in group News with the tvg-id the guide refers to, one in group Sport
        // without a guide id.
        write(new File(ctx.getCacheDir(), "m3u-" + Integer.toHexString(m3uUrl.hashCode())),
            ("#EXTM3U\n#EXTINF:-1 tvg-id=\"news.1\" group-title=\"News\",News One\nhttp://tv.example/news\n"
                + "#EXTINF:-1 group-title=\"Sport\",Sport Two\nhttp://tv.example/sport\n").getBytes(StandardCharsets.UTF_8));
        // XMLTV times carry their zone offset, so a start an hour back and a stop an hour ahead
        // are exact instants in any default zone, and the programme is on now.
        SimpleDateFormat xmltv = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        long now = System.currentTimeMillis();
        java.io.ByteArrayOutputStream gz = new java.io.ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(("<tv><programme start=\"" + xmltv.format(new Date(now - 3600000L)) + "\" stop=\""
                + xmltv.format(new Date(now + 3600000L)) + "\" channel=\"news.1\"><title>Noon News</title></programme></tv>")
                .getBytes(StandardCharsets.UTF_8));
        }
        // The guide cache holds gzip bytes, matching the .gz guide URL.
        write(new File(ctx.getCacheDir(), "epg-" + Integer.toHexString(epgUrl.hashCode())), gz.toByteArray());

        CinemarchyActivity a = start();
        key(a, KeyEvent.KEYCODE_7, 0);
        // The playlist and guide load off the main thread, so the test waits for source index 6
        // and five items.
        await(() -> a.sourceIndex == 6 && a.items.size() == 5);
        // Row 3 is the News channel; its subtitle shows the programme running now.
        ListEntry news = a.items.get(3);
        assertEquals("iptv_channel", news.kind);
        assertTrue(news.subtitle.contains("Now: Noon News"));

        // Row 2 switches the group, first to favourites, then on to News.
        a.listContainer.getChildAt(2).performClick();
        assertEquals("\u2605 FAV", a.iptvGroup);
        a.listContainer.getChildAt(2).performClick();
        assertEquals("News", a.iptvGroup);
        a.listContainer.getChildAt(3).requestFocus();
        // F saves the focused channel's stream URL in the "fav" set of the omarchy_iptv
        // preferences.
        key(a, KeyEvent.KEYCODE_F, 0);
        assertTrue(ctx.getSharedPreferences("omarchy_iptv", 0).getStringSet("fav", null).contains("http://tv.example/news"));

        // Playing a channel uses mode "iptv" and stores its URL under "prev".
        a.listContainer.getChildAt(3).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals("iptv", play.getStringExtra("omarchy.list.mode"));
        assertEquals("http://tv.example/news", ctx.getSharedPreferences("omarchy_iptv", 0).getString("prev", ""));

        // Row 0 asks for a playlist URL in a dialog; text that is no URL is refused with a toast.
        a.listContainer.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("not a url");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.usb_mcm_invalid_city), ShadowToast.getTextOfLatestToast());
        // A valid URL whose playlist is already cached is added as a second playlist.
        emptyPlaylist("https://other.example/b.m3u8");
        a.listContainer.getChildAt(0).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("https://other.example/b.m3u8");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, cinemarchy().getJSONObject("iptv").getJSONArray("playlists").length());
    }

    @Test
    public void commandLine() throws Exception {
        CinemarchyActivity a = start();
        // The semicolon key puts focus on the command line.
        key(a, KeyEvent.KEYCODE_SEMICOLON, 0);
        assertTrue(a.commandInput.hasFocus());
        command(a, ":embed off");
        assertFalse(cinemarchy().getBoolean("embedPlayer"));
        // Text without a colon is expected to move focus to a matching row.
        command(a, "omacon");
        assertEquals("Omacon Keynote", a.focusedItem.title);
        // ":play" plays the focused row; the started intent's data carries the video id.
        command(a, ":play");
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().contains("sMxskir7Rug"));
        emptyPlaylist("https://tv.example/c.m3u");
        // ":iptv" adds the playlist URL and switches to source index 6; ":queue list" then
        // switches to index 7.
        command(a, ":iptv https://tv.example/c.m3u");
        assertEquals(6, a.sourceIndex);
        assertEquals("https://tv.example/c.m3u", cinemarchy().getJSONObject("iptv").getJSONArray("playlists").getJSONObject(0).getString("url"));
        command(a, ":queue list");
        assertEquals(7, a.sourceIndex);
        command(a, ":saver");
        assertEquals(ScreensaverPreviewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        command(a, ":q");
        assertTrue(a.isFinishing());
    }

    @Test
    public void handoffSaverAndNewBadgesKept() throws Exception {
        CinemarchyActivity a = start();
        a.listContainer.getChildAt(1).requestFocus();
        // H hands the focused row on and names it in a toast.
        key(a, KeyEvent.KEYCODE_H, 0);
        assertEquals("Handoff to PC mpv: Fresh upload", ShadowToast.getTextOfLatestToast());
        key(a, KeyEvent.KEYCODE_S, 0);
        assertEquals(ScreensaverPreviewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Pausing stores the newest upload's publication time as dhhLastSeen, compared exactly
        // thanks to the whole-second published.
        controller.pause();
        assertEquals(published, cinemarchy().getLong("dhhLastSeen"));
    }

    @Test
    public void opensFromTheHomeScreensHeaderIconAndCommandKey() throws Exception {
        // On the home screen, the first widget frame below the header and the C key each start
        // this screen.
        MainActivity home = MainActivityTest.start();
        MainActivityTest.key(home, KeyEvent.KEYCODE_DPAD_DOWN);
        home.contentRows.widgetFrames.get(0).performClick();
        assertEquals(CinemarchyActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        MainActivityTest.key(home, KeyEvent.KEYCODE_C);
        assertEquals(CinemarchyActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pcBrowserAndHandoffWithoutAPairedPc() throws Exception {
        CinemarchyActivity a = start();
        // Key 2 selects the PC source; the loop finds its pc_root row and ends with an index error
        // if none is listed.
        key(a, KeyEvent.KEYCODE_2, 0);
        int root = 0;
        while (!"pc_root".equals(a.items.get(root).kind)) root++;
        a.listContainer.getChildAt(root).performClick();
        // With no paired PC the click only shows a toast and sets no browse path.
        assertEquals(a.getString(R.string.home_gap6), ShadowToast.getTextOfLatestToast());
        assertEquals(null, a.browsePath);
        key(a, KeyEvent.KEYCODE_3, 0);
        assertEquals("PC mpv \u2192 TV", a.items.get(0).title);
    }

    /** OK on the feed's header row fetches the channel feed; its upload, newer than any seen, shows as NEW. */
    @Test
    public void refreshFetchesTheChannelFeedAndMarksItsNewUpload() throws Exception {
        // The try block closes WebStandIn at the end; Instant.toString writes published in
        // ISO-8601 UTC, with no fraction since it is whole seconds.
        try (WebStandIn web = new WebStandIn("www.youtube.com/feeds/videos.xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\" "
                + "xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\"><entry><yt:videoId>BBBBBBBBBBB</yt:videoId><title>Brand new upload"
                + "</title><published>" + java.time.Instant.ofEpochMilli(published) + "</published></entry></feed>")) {
            CinemarchyActivity a = start();
            // Row 0 is the feed header; clicking it starts a new load, so the test waits for
            // feedLoading to clear again.
            a.listContainer.getChildAt(0).performClick();
            await(() -> !a.feedLoading);
            assertEquals("Brand new upload", a.items.get(1).title);
            assertEquals("[NEW]", a.items.get(1).badge);
        }
    }
}
