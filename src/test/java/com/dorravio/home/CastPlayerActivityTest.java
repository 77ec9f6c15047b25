/*
 * Tests the cast player activity by starting it with intents that carry cast.* and omarchy.list.*
 * extras. Each test then reads back the visible texts, the next started activity, the latest toast
 * or shared preferences. The media are WAV files that MediaFiles writes into the cache directory,
 * and their length argument shows up as seconds: 60 becomes "01:00". Keys go through
 * MainActivityTest.key, and the main looper is idled so posted UI updates appear. activityClass
 * and texts are also used by CastViewActivityTest.
 */
package com.dorravio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dorravio.home.MainActivityTest.key;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cast player's jobs, started with the extras the cast receiver and Cinemarchy put on its intent. */
@RunWith(RobolectricTestRunner.class)
public class CastPlayerActivityTest {
    /**
     * Both fields are set again before each test, and the player class is resolved by name.
     */
    Context app;
    Class<? extends Activity> player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        player = activityClass("com.dorravio.home.CastPlayerActivity");
        MediaFiles.install();
    }

    @Test
    public void playsACastFileAndItsKeys() throws Exception {
        // The file is written under the cache's cast directory, and only its name goes in
        // cast.file.
        MediaFiles.writeWav(new File(app.getCacheDir(), "cast/tone.wav"), 60);
        Activity a = start(cast("1").putExtra("cast.kind", "video").putExtra("cast.file", "tone.wav")
                .putExtra("cast.title", "Tone").putExtra("cast.from", "PC"));
        assertTrue(texts(a).contains("Tone"));
        assertTrue(texts(a).contains("▶"));
        // On this one-minute file, RIGHT moves the shown position from 00:00 to 00:30, which is 30
        // seconds forward. The resume test shows the same step from 25 to 55.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(texts(a).toString(), texts(a).contains("00:30 / 01:00"));
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // CENTER swaps the play mark "▶" for the pause mark "‖".
        assertTrue(texts(a).contains("‖"));
        key(a, KeyEvent.KEYCODE_V);
        // V shows a line whose bracketed entry, VHS, is the chosen one.
        assertTrue(texts(a).toString(), texts(a).contains("▲ [VHS] · ASCII · Play"));
        key(a, KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusesHlsAndFinishesWithoutAnId() {
        // An HLS mime type is refused with a "✗" line carrying the tv_player_hls_unsupported text.
        Activity a = start(cast("2").putExtra("cast.url", "http://192.168.1.5/live.m3u8")
                .putExtra("cast.mime", "application/vnd.apple.mpegurl"));
        assertTrue(texts(a).contains("✗ " + a.getString(R.string.tv_player_hls_unsupported)));
        // An intent without cast.id makes the player finish at once.
        assertTrue(start(new Intent(app, player).putExtra("cast.url", "http://192.168.1.5/a.mp4")).isFinishing());
    }

    @Test
    public void stepsAnIptvListAndSavesTheChannel() throws Exception {
        // toURI gives file: URLs, which the player takes as cast.url like any remote URL.
        String a1 = MediaFiles.writeWav(new File(app.getCacheDir(), "a.wav"), 5).toURI().toString();
        String b1 = MediaFiles.writeWav(new File(app.getCacheDir(), "b.wav"), 5).toURI().toString();
        Activity a = start(cast("3").putExtra("cast.url", a1).putExtra("cast.title", "A")
                .putExtra("omarchy.list.urls", new String[] {a1, b1})
                .putExtra("omarchy.list.titles", new String[] {"A", "B"})
                .putExtra("omarchy.list.index", 0).putExtra("omarchy.list.mode", "iptv"));
        key(a, KeyEvent.KEYCODE_CHANNEL_UP);
        // CHANNEL_UP in iptv mode goes from index 0 to index 1, which is shown one-based as "CH 2
        // · B". The new channel's URL is stored as "prev" in omarchy_iptv.
        assertTrue(texts(a).toString(), texts(a).contains("CH 2 · B"));
        assertEquals(b1, app.getSharedPreferences("omarchy_iptv", 0).getString("prev", null));
    }

    @Test
    public void aQueueMovesOnWhenAnEntryEnds() throws Exception {
        String a1 = MediaFiles.writeWav(new File(app.getCacheDir(), "qa.wav"), 2).toURI().toString();
        String b1 = MediaFiles.writeWav(new File(app.getCacheDir(), "qb.wav"), 5).toURI().toString();
        Activity a = start(cast("5").putExtra("cast.url", a1).putExtra("cast.title", "A")
                .putExtra("omarchy.list.urls", new String[] {a1, b1})
                .putExtra("omarchy.list.titles", new String[] {"A", "B"})
                .putExtra("omarchy.list.index", 0).putExtra("omarchy.list.mode", "queue"));
        // Advancing the looper clock by 3 seconds passes the end of the 2-second first entry. The
        // queue then shows the 5-second second entry from its start.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(texts(a).toString(), texts(a).contains("00:00 / 00:05"));
    }

    @Test
    public void showsSubtitleCues() throws Exception {
        String media = MediaFiles.writeWav(new File(app.getCacheDir(), "s.wav"), 10).toURI().toString();
        File srt = new File(app.getCacheDir(), "s.srt");
        try (FileWriter out = new FileWriter(srt)) {
            // A single SRT cue that covers the first five seconds of the ten-second file.
            out.write("1\n00:00:00,000 --> 00:00:05,000\nHello there\n\n");
        }
        Activity a = start(cast("4").putExtra("cast.url", media).putExtra("cast.subtitle", srt.toURI().toString()));
        // Each round sleeps 20 ms of real time for background loading and advances the looper by
        // 200 ms, for at most 50 rounds.
        for (int i = 0; i < 50 && !texts(a).contains("Hello there"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(texts(a).toString(), texts(a).contains("Hello there"));
    }

    @Test
    public void resumesAndSavesThePosition() throws Exception {
        String media = MediaFiles.writeWav(new File(app.getCacheDir(), "r.wav"), 60).toURI().toString();
        // cast.position is a double of seconds, and 25.0 appears as "00:25".
        Activity a = start(cast("5").putExtra("cast.url", media).putExtra("cast.position", 25.0));
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(texts(a).toString(), texts(a).contains("00:25 / 01:00"));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
        // BACK stores the position in cine_resume under "v1" as JSON. The value is 55, which is
        // the 25 passed in plus the 30-second RIGHT step.
        String saved = app.getSharedPreferences("cine_resume", 0).getString("v1", "{}");
        assertTrue(saved, saved.contains("\"pos\":55"));
    }

    @Test
    public void aFailingYoutubeUrlFallsBackToYoutube() {
        // A YouTube watch URL the player cannot play makes it finish and start another activity
        // with that same URL as its data.
        Activity a = start(cast("6").putExtra("cast.url", "https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", next.getDataString());
    }

    @Test
    public void handsOffToThePc() throws Exception {
        String media = MediaFiles.writeWav(new File(app.getCacheDir(), "h.wav"), 60).toURI().toString();
        Activity a = start(cast("7").putExtra("cast.url", media).putExtra("cast.title", "Tone"));
        key(a, KeyEvent.KEYCODE_H);
        // H reports a handoff at the current position, still 00:00 here, and finishes the player.
        assertEquals("Handoff to PC mpv @ 00:00", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    Intent cast(String id) {
        // The base intent for every test that expects the player to stay open, because cast.id
        // must be present.
        return new Intent(app, player).putExtra("cast.id", id);
    }

    Activity start(Intent intent) {
        Activity a = Robolectric.buildActivity(player, intent).setup().get();
        // Idling after setup runs the work that was posted while the activity started, before any
        // assertion reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The activity class of that name. */
    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an AssertionError that names it.
            throw new AssertionError(name + " is not in the build", e);
        }
    }

    /** The texts of the visible text views of the window. */
    static ArrayList<String> texts(Activity a) {
        ArrayList<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    static void collect(View view, ArrayList<String> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, whether it is
        // INVISIBLE or GONE.
        if (view.getVisibility() != View.VISIBLE) return;
        // Subclasses of TextView, such as buttons, count too, so their labels appear in the list.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
