/*
 * Exercises the launcher's search overlay and voice search through key presses on a started
 * MainActivity. Each test first writes a JSON config through config(), which also drops the cached
 * settings. For voice tests it installs a recognition service. It then checks the speech
 * recognizer, the overlay's fields, or the activity intents drained by started(). hear() delivers
 * recognition results to the latest recognizer and runs the main looper, so the app's reaction is
 * visible before the assertions.
 */
package com.dorravio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;

import app.ui.SearchEntry;
import app.ui.SpeechCallbackImpl;
import app.ui.TvSettings;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The search overlay, voice search and the launcher overlay's entries. */
@RunWith(RobolectricTestRunner.class)
public class SearchOverlayTest {

    /**
     * Overwrites the whole config file with the given JSON, so keys not listed fall back to
     * whatever the app uses when they are absent.
     */
    static void config(String json) throws Exception {
        try (FileWriter out = new FileWriter(TvSettings.configFile(RuntimeEnvironment.getApplication()))) {
            out.write(json);
        }
        // the settings snapshot of an earlier test may carry the same file time
        TvSettings.instance = null;
    }

    /** The recognizer the last key started hears these alternatives. */
    static void hear(String... words) {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        shadowOf(recognizer).triggerOnResults(heard);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the queue of started activity intents and returns the newest, or null if none.
     * Because the queue is emptied, the next call sees only intents started after this one.
     */
    static Intent started() {
        Intent last = null;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) last = i;
        return last;
    }

    /** The dictation row set to "launcher", SEARCH opens the overlay; typing filters, UP/DOWN select, OK launches, BACK closes. */
    @Test public void searchKeyOpensTheOverlayThatFiltersAndLaunches() throws Exception {
        config("{\"bootScreen\":\"off\"}");
        MainActivity a = MainActivityTest.start();
        // Runs the action of the dictation row on a row taken from a freshly built settings menu.
        // The assertion below shows the result is voiceKey "launcher".
        LightsMenuTest.row(a.buildSettingsMenu(), a.getString(R.string.config_dictation_heading)).action
                .handle(LightsMenuTest.row(a.buildSettingsMenu(), a.getString(R.string.config_dictation_heading)));
        assertEquals("launcher", TvSettings.loadCached(a).voiceKey);
        // Closes the settings popup so the following keys reach the activity rather than the menu.
        a.hideMenuPopup();
        MainMenuTest.key(a, KeyEvent.KEYCODE_SEARCH);
        assertNotNull(a.launcherView);
        MainMenuTest.key(a, KeyEvent.KEYCODE_M);
        MainMenuTest.key(a, KeyEvent.KEYCODE_U);
        // Typed letters go into the overlay's search field and filter the results, with "mu"
        // putting Music first.
        assertEquals("mu", a.launcherView.searchInput.getText().toString());
        assertEquals("Music", ((SearchEntry) a.launcherView.results.get(0)).title);
        MainMenuTest.key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, a.launcherView.selectedIndex);
        // Moving back up reselects index 0, so ENTER launches Music.
        MainMenuTest.key(a, KeyEvent.KEYCODE_DPAD_UP);
        MainMenuTest.key(a, KeyEvent.KEYCODE_ENTER);
        // Launching an entry closes the overlay.
        assertNull(a.launcherView);
        assertEquals("com.example.music", started().getComponent().getPackageName());
        MainMenuTest.key(a, KeyEvent.KEYCODE_SEARCH);
        MainMenuTest.key(a, KeyEvent.KEYCODE_BACK);
        assertNull(a.launcherView);
    }

    /** SEARCH listens; a clear winner runs, "tv" opens live TV, an unclear one offers its matches. */
    @Test public void voiceSearchRunsAClearWinnerOrOffersAMenu() throws Exception {
        // With voiceKey "assistant", SEARCH starts listening instead of opening the overlay.
        config("{\"bootScreen\":\"off\",\"voiceKey\":\"assistant\"}");
        // Registers a recognition service and grants RECORD_AUDIO, so a recognizer can be created.
        Start.installRecognizer(RuntimeEnvironment.getApplication());
        MainActivity a = MainActivityTest.start();
        MainMenuTest.key(a, KeyEvent.KEYCODE_SEARCH);
        hear("open music");
        assertEquals("com.example.music", started().getComponent().getPackageName());
        MainMenuTest.key(a, KeyEvent.KEYCODE_SEARCH);
        hear("watch tv");
        assertEquals(a.findLiveTvIntent().getComponent(), started().getComponent());
        MainMenuTest.key(a, KeyEvent.KEYCODE_SEARCH);
        // "mews" is not an exact app name, so a menu opens with News as row 1 and the voice_change
        // entry as row 2.
        hear("mews");
        assertTrue(a.menuPopup.popup.isShowing());
        assertEquals("News", MainMenuTest.label(a, 1));
        assertEquals(a.getString(R.string.voice_change), MainMenuTest.label(a, 2));
    }

    /** SEARCH inside the overlay dictates into its field. */
    @Test public void voiceInTheOverlayFillsItsField() throws Exception {
        config("{\"bootScreen\":\"off\",\"voiceKey\":\"launcher\"}");
        Start.installRecognizer(RuntimeEnvironment.getApplication());
        MainActivity a = MainActivityTest.start();
        MainMenuTest.key(a, KeyEvent.KEYCODE_SEARCH);
        // The first SEARCH opens the overlay; the second, while it shows, starts dictation into
        // its field.
        MainMenuTest.key(a, KeyEvent.KEYCODE_SEARCH);
        hear("new");
        assertEquals("new", a.launcherView.searchInput.getText().toString());
        assertEquals("News", ((SearchEntry) a.launcherView.results.get(0)).title);
    }

    /** The first voice search asks for the microphone; once granted, listening starts. */
    @Test public void listeningStartsOnceTheMicrophoneIsAllowed() throws Exception {
        config("{\"bootScreen\":\"off\",\"voiceKey\":\"assistant\"}");
        Start.installRecognizer(RuntimeEnvironment.getApplication());
        // Removes the microphone permission so the first SEARCH must ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity a = MainActivityTest.start();
        MainMenuTest.key(a, KeyEvent.KEYCODE_SEARCH);
        // No recognizer exists while the permission is missing.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(46, shadowOf(a).getLastRequestedPermission().requestCode);
        // Answers the same request code with a grant, after which a recognizer is created.
        a.onRequestPermissionsResult(46, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** The home screen's commands open their screens. */
    @Test public void commandsOpenTheirScreens() throws Exception {
        config("{\"bootScreen\":\"off\"}");
        MainActivity a = MainActivityTest.start();
        String[][] commands = {{"radio", "RadioActivity"}, {"cinemarchy", "CinemarchyActivity"},
                {"arcade", "ArcadeActivity"}, {"agents", "AgentActivity"}, {"ask", "AskActivity"}};
        for (String[] command : commands) {
            // Each command uses its own callback, and started() drained earlier intents, so each
            // check sees only that command's activity.
            new SpeechCallbackImpl(a).runCommand(command[0]);
            assertEquals(command[0], "com.dorravio.home." + command[1], started().getComponent().getClassName());
        }
    }

    /** Each launcher entry starts what it names: apps, the pinned grid, the app's screens, settings screens. */
    @Test public void launcherEntriesStartWhatTheyName() throws Exception {
        // Two agent pages give the Build and Logs entries and the URLs the pinned grid gets.
        config("{\"bootScreen\":\"off\",\"agentPages\":[{\"id\":\"a\",\"name\":\"Build\",\"url\":\"http://192.168.1.5/a\"},"
                + "{\"id\":\"b\",\"name\":\"Logs\",\"url\":\"http://192.168.1.5/b\"}]}");
        MainActivity a = MainActivityTest.start();
        a.showLauncher();
        // Copied because activating an entry may close the overlay, and a reopened overlay holds a
        // new entries list.
        ArrayList<SearchEntry> entries = new ArrayList<>(a.launcherView.entries);
        StringBuilder opened = new StringBuilder();
        Intent grid = null;
        int settingsScreens = 0;
        for (SearchEntry entry : entries) {
            // The previous entry may have closed the overlay, so it is opened again.
            if (a.launcherView == null) a.showLauncher();
            // Leaves only this entry in the results, selected, so activateSelected acts on it
            // alone.
            a.launcherView.results.clear();
            a.launcherView.results.add(entry);
            a.launcherView.selectedIndex = 0;
            a.launcherView.activateSelected();
            // Runs the main looper so work the entry posted starts its intent before started()
            // drains.
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = started();
            if (entry.title.endsWith(a.getString(R.string.launcher_pinned_grid))) grid = i;
            if (i != null && i.getAction() != null && i.getAction().startsWith("android.settings.")) settingsScreens++;
            // Records "title -> class name", or the action when the intent has no component, or
            // nothing when no intent started.
            opened.append(entry.title).append(" -> ").append(i == null ? "" : i.getComponent() != null
                    ? i.getComponent().getClassName() : i.getAction()).append('\n');
            a.hideMenuPopup();
        }
        String all = opened.toString();
        for (String expected : new String[]{"Music -> com.example.music.MainActivity", "Build -> com.dorravio.home.AgentPageActivity",
                "Cinemarchy (Media, Streaming, Live TV & Snippets) -> com.dorravio.home.CinemarchyActivity",
                "Radiomarchy demo (fractals + music) -> com.dorravio.home.RadioActivity",
                "Android settings -> android.settings.SETTINGS", "About device -> android.settings.DEVICE_INFO_SETTINGS",
                // the extra entry switches to live TV
                a.getString(R.string.launcher_extra) + " -> " + a.findLiveTvIntent().getComponent().getClassName()}) {
            // The whole log serves as the failure message, showing every entry's outcome.
            assertTrue(all, all.contains(expected));
        }
        // the eleven Android settings screens and Wi-Fi
        assertEquals(all, 12, settingsScreens);
        // The grid intent carries both page URLs in config order.
        assertEquals(Arrays.asList("http://192.168.1.5/a", "http://192.168.1.5/b"), Arrays.asList(grid.getStringArrayExtra("urls")));
    }
}
