package com.dorravio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main menu opens from the MENU key and lists its rows, BACK closes it; rows open sections. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.MenuWindow.class)
public class MainMenuTest {

    /** A press as Start sends it: to the menu while one shows, else to the home screen. */
    static void key(MainActivity a, int keyCode) throws Exception {
        Start.dispatch(a, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        Start.dispatch(a, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String label(MainActivity a, int row) {
        return ((TextView) a.menuPopup.itemsContainer.getChildAt(row).findViewById(R.id.menu_label)).getText().toString();
    }

    /** The open menu's row whose label is, or (as for web apps) starts with, the given text. */
    static View row(MainActivity a, String label) {
        for (int i = 1; i < a.menuPopup.itemsContainer.getChildCount(); i++)
            if (label(a, i).trim().startsWith(label)) return a.menuPopup.itemsContainer.getChildAt(i);
        return null;
    }

    /** Opens the section by name and chooses its row, as OK on that row does. */
    static void choose(MainActivity a, String section, String label) {
        if (section != null) a.showMenu(section, null);
        shadowOf(Looper.getMainLooper()).idle();
        row(a, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the section's row shows; null when the section has no such row. */
    static String value(MainActivity a, String section, String label) {
        a.showMenu(section, null);
        shadowOf(Looper.getMainLooper()).idle();
        View row = row(a, label);
        return row == null ? null : ((TextView) row.findViewById(R.id.menu_value)).getText().toString();
    }

    @Test public void menuKeyOpensTheMainMenuAndBackClosesIt() throws Exception {
        MainActivity a = MainActivityTest.start();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_MENU);
        assertTrue(a.menuPopup.popup.isShowing());
        assertEquals(a.getString(R.string.voice_search), label(a, 1));
        StringBuilder labels = new StringBuilder();
        for (int i = 1; i < a.menuPopup.itemsContainer.getChildCount(); i++) labels.append(label(a, i)).append(',');
        assertTrue(labels.toString(), labels.toString().contains(",WireGuard VPN,"));
        // the menu opens on its first row: the first DPAD_DOWN goes to the second
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(a.menuPopup.itemsContainer.getChildAt(2).isFocused());
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.menuPopup.popup.isShowing());
    }

    /** A row that changes a setting reopens its section focused on that row, as on a TV (out of touch mode). */
    @Test public void aChangedRowKeepsTheFocus() throws Exception {
        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(false);
        MainActivity a = MainActivityTest.start();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        choose(a, "layout", "Transparency");
        assertTrue(row(a, "Transparency").isFocused());
    }

    @Test public void eachSectionOpensByNameOverTheMainMenu() throws Exception {
        MainActivity a = MainActivityTest.start();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        StringBuilder failed = new StringBuilder();
        for (String section : new String[]{"remote-key", "ambilight", "themes", "wallpaper", "screensaver",
                "remote-keys", "widgets", "tv", "arrange", "lights", "hidden", "wireguard", "layout", "workspaces",
                "webapps", "pulse-panels", "grok-bot", "launcher", "plugins", "link", "assistant", "ai"}) {
            try {
                a.showMenu(section, null);
                shadowOf(Looper.getMainLooper()).idle();
                if (!a.menuPopup.popup.isShowing() || a.menuPopup.menuStack.size() != 2) failed.append(section).append(' ');
            } catch (RuntimeException e) {
                failed.append(section).append(":").append(e).append(' ');
            }
        }
        assertEquals("", failed.toString());
        // BACK goes from the section back to the main menu
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(1, a.menuPopup.menuStack.size());
        assertTrue(a.menuPopup.popup.isShowing());
    }

    @Test public void eachSectionRowOpensItsSection() throws Exception {
        MainActivity a = MainActivityTest.start();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        a.showMenu(null, null);
        int rows = a.menuPopup.itemsContainer.getChildCount();
        int opened = 0;
        for (int i = 1; i < rows; i++) {
            a.showMenu(null, null);
            shadowOf(Looper.getMainLooper()).idle();
            TextView value = a.menuPopup.itemsContainer.getChildAt(i).findViewById(R.id.menu_value);
            if (!"\u203a".equals(value.getText().toString())) continue;
            String label = label(a, i);
            a.menuPopup.itemsContainer.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            boolean section = a.menuPopup.popup.isShowing() && a.menuPopup.menuStack.size() == 2;
            assertTrue(label, section || shadowOf(a.getApplication()).getNextStartedActivity() != null);
            opened++;
        }
        assertTrue(opened >= 15);
    }

    /**
     * Rows of several sections write the setting their section reads back, and it is still
     * there after a restart.
     */
    @Test public void sectionRowsWriteWhatTheSectionsReadAcrossARestart() throws Exception {
        MainActivity a = MainActivityTest.start();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        app.ui.OmarchyUtils.remotes = app.ui.OmarchyUtils.parseRemotes("[{\"id\":\"r\",\"name\":\"Remote\","
                + "\"match\":[{\"vendor\":\"0001\",\"product\":\"0002\"}],"
                + "\"buttons\":[{\"key\":\"PROG_RED\",\"name\":\"Red\"}]}]");
        choose(a, "assistant", "Dictation");
        choose(a, "ai", "Visibility");
        choose(a, "grok-bot", "Agent alerts");
        choose(a, "grok-bot", "Minimum level");
        choose(a, "grok-bot", "Live corner");
        choose(a, "launcher", "Share theme with PC");
        choose(a, "plugins", "Radio (com.dorravio.radio)");
        choose(a, "plugins", "Radio · allow http://");
        choose(a, "webapps", "Grok Bot");
        choose(a, "screensaver", "Orb scene");
        // A remote button's binding menu: its four press kinds, the single press bound to an action
        choose(a, "remote-keys", "Remote · Red");
        assertEquals("Single press,Double press,Triple press,Long press,", labels(a));
        choose(a, null, "Single press");
        choose(a, null, "Action");
        choose(a, null, "🕹 DorraVio Arcade");
        assertEquals("Off", value(a, "layout", "Wallpaper dimming"));
        // transparency steps 25 -> 35 and shows in percent (the bar's "dp" gives way to "%")
        choose(a, "layout", "Transparency");
        assertEquals("[\u25a0\u25a0\u25a0\u25a0\u25a1\u25a1] 35%", value(a, "layout", "Transparency"));
        // A slot removed and added back goes to the end; a hidden app comes back from the hidden list
        choose(a, "workspaces", "apps");
        choose(a, null, "Remove");
        assertEquals("Off", value(a, "workspaces", "apps"));
        choose(a, "workspaces", "apps");
        choose(a, null, "Add");
        app.ui.TvSettings.update(a, new app.ui.AppActionHandler(7, a, "com.example.music"));
        assertEquals("com.example.music,", labels(a, "hidden"));
        choose(a, "hidden", "com.example.music");
        app.ui.TvSettings.update(a, new app.ui.AppActionHandler(7, a, "com.example.news"));
        choose(a, "launcher", "Restore hidden apps");
        // More settings on the main menu opens the menu it opens from the Grok Bot menu,
        a.showMenu(null, null);
        choose(a, null, a.getString(R.string.menu_more_settings));
        assertEquals(a.getString(R.string.config_home_heading), a.menuPopup.menuStack.peek().title);
        // and the themes menu's Wallpaper row opens the wallpaper menu
        choose(a, "themes", a.getString(R.string.menu_wallpaper));
        assertEquals(a.getString(R.string.menu_wallpaper), a.menuPopup.menuStack.peek().title);
        // the launcher's Home screen row opens the home screen menu
        choose(a, "launcher", a.getString(R.string.menu_home_screen));
        assertEquals(a.getString(R.string.menu_home_screen), a.menuPopup.menuStack.peek().title);
        a.hideMenuPopup();

        MainActivity b = MainActivityTest.start();
        assertEquals("Launcher", value(b, "assistant", "Dictation"));
        assertEquals("Hidden", value(b, "ai", "Visibility"));
        assertEquals("Warning", value(b, "grok-bot", "Minimum level"));
        assertEquals("Questions only", value(b, "grok-bot", "Live corner"));
        assertEquals("On", value(b, "launcher", "Share theme with PC"));
        assertEquals("On", value(b, "plugins", "Radio · allow http://"));
        assertEquals("Add web app,X  x.com,", labels(b, "webapps"));
        assertEquals("skyline", value(b, "screensaver", "Orb scene"));
        assertEquals("5", value(b, "workspaces", "apps"));
        assertEquals("No hidden apps,", labels(b, "hidden"));
        b.showMenu("remote-keys", null);
        choose(b, null, "Remote · Red");
        assertEquals("🕹 DorraVio Arcade", ((TextView) row(b, "Single press").findViewById(R.id.menu_value)).getText().toString());
        // the next test reads assets/remotes.json again
        app.ui.OmarchyUtils.remotes = null;
    }

    static String labels(MainActivity a, String section) {
        a.showMenu(section, null);
        shadowOf(Looper.getMainLooper()).idle();
        return labels(a);
    }

    static String labels(MainActivity a) {
        StringBuilder labels = new StringBuilder();
        for (int i = 1; i < a.menuPopup.itemsContainer.getChildCount(); i++) labels.append(label(a, i)).append(',');
        return labels.toString();
    }

    /** Text dialogs take a value on OK and refuse one their row checks, keeping the old value. */
    @Test public void textDialogsTakeValidValuesAndRefuseInvalidOnes() throws Exception {
        MainActivity a = MainActivityTest.start();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        String[][] entries = {
                // section, row, refused value, its toast, accepted value, what the row shows then
                {"ambilight", "TV address", "bad host!", "Invalid address", "192.168.1.7", "192.168.1.7"},
                {"widgets", "Remote URL", "ftp://example.com/pane.png", "That image cannot be used",
                        "https://example.com/pane.png", "example.com"},
                {"lights", "Home Assistant URL", "homeassistant.local", "Invalid input",
                        "http://homeassistant.local:8123", "http://homeassistant.local:8123"}};
        for (String[] e : entries) {
            String before = value(a, e[0], e[1]);
            enter(a, e[0], e[1], e[2]);
            assertEquals(e[3], ShadowToast.getTextOfLatestToast());
            assertEquals(before, value(a, e[0], e[1]));
            enter(a, e[0], e[1], e[4]);
            assertEquals(e[5], value(a, e[0], e[1]));
        }
    }

    /** Chooses the row, types the text into the dialog it opens and presses OK. */
    static void enter(MainActivity a, String section, String label, String text) {
        choose(a, section, label);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        field(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A theme picked in the themes menu is taken in by a new screen once the menu closes
     * (applySettingsChange); the interface size, which only a new screen reads, is a preset (applyPreset): it writes
     * its config and recreates the screen, which opens its section again.
     */
    @Test public void newThemeAndPresetRecreateTheScreen() throws Exception {
        Start.installApps(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        String other = app.ui.ThemePalette.current().name.equals("cumulus") ? "tokyo-night" : "cumulus";
        choose(a, "themes", other);
        assertSame(a, controller.get());
        a.hideMenuPopup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity b = controller.get();
        assertNotSame(a, b);
        assertEquals(other, app.ui.ThemePalette.current().name);
        assertEquals(other, app.ui.TvSettings.loadCached(b).themeSpec.name);

        choose(b, "launcher", b.getString(R.string.setting_ui_size));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        MainActivity c = controller.get();
        assertNotSame(b, c);
        assertEquals("large", app.ui.TvSettings.loadCached(c).uiSize);
        assertTrue(c.menuPopup.popup.isShowing());
        assertEquals(c.getString(R.string.menu_general), c.menuPopup.menuStack.peek().title);
    }

    /**
     * Web apps › "+" opens the add dialog; a name and a URL add the app (its tile, kept across a
     * restart), an empty name or a too short URL is refused.
     */
    @Test public void webAppsPlusAddsAWebApp() throws Exception {
        MainActivity a = MainActivityTest.start();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        addWebApp(a, "", "https://docs.example.org");
        addWebApp(a, "Docs", "a.b");
        assertFalse(app.ui.TvSettings.readConfigJson(a).has("webapps"));
        addWebApp(a, "Docs", "docs.example.org");
        assertTrue(MainActivityTest.rowLabels(a.contentRows).contains("Docs,"));
        // The home row shows its tile at once
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder shown = new StringBuilder();
        for (int i = 1; i < a.contentRows.appsRow.getChildCount(); i++) {
            shown.append(((TextView) ((ViewGroup) a.contentRows.appsRow.getChildAt(i)).getChildAt(1)).getText()).append(',');
        }
        assertTrue(shown.toString(), shown.toString().contains("Docs,"));
        MainActivity b = MainActivityTest.start();
        assertEquals("Add web app,Grok Bot  grok.com,X  x.com,Docs  docs.example.org,", labels(b, "webapps"));
    }

    /** An AI web app added while the config has no web app list keeps the default Grok Bot and X beside it. */
    @Test public void anAddedAiWebAppKeepsTheDefaultWebApps() throws Exception {
        MainActivity a = MainActivityTest.start();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        choose(a, "grok-bot", "ChatGPT");
        assertEquals("Add web app,Grok Bot  grok.com,X  x.com,ChatGPT  chatgpt.com,", labels(a, "webapps"));
    }

    /** A settings change leaves a config file that does not parse as it is, rather than writing over it. */
    @Test public void aChangeLeavesAnUnreadableConfigAsItIs() throws Exception {
        MainActivity a = MainActivityTest.start();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        java.nio.file.Path config = app.ui.TvSettings.configFile(a).toPath();
        byte[] cut = "{\"theme\":{\"name\":\"tokyo-night\"},\"clock\":tr".getBytes("UTF-8");
        java.nio.file.Files.write(config, cut);
        choose(a, "launcher", "Share theme with PC");
        assertEquals(new String(cut, "UTF-8"), new String(java.nio.file.Files.readAllBytes(config), "UTF-8"));
    }

    static void addWebApp(MainActivity a, String name, String url) {
        choose(a, "webapps", a.getString(R.string.web_app_add));
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup fields = (ViewGroup) field(dialog.getWindow().getDecorView()).getParent();
        ((EditText) fields.getChildAt(0)).setText(name);
        ((EditText) fields.getChildAt(1)).setText(url);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The open Remote menu is rebuilt in place for a new pair code (and for a PC that pairs). */
    @Test public void theOpenRemoteMenuShowsANewPairCode() throws Exception {
        MainActivity a = MainActivityTest.start();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        a.showMenu("link", null);
        shadowOf(Looper.getMainLooper()).idle();
        String code = app.ui.LinkService.generatePairCode();
        shadowOf(Looper.getMainLooper()).idle();
        TextView value = a.menuPopup.itemsContainer.getChildAt(2).findViewById(R.id.menu_value);
        assertEquals(code.substring(0, 3) + " " + code.substring(3), value.getText().toString());
        assertTrue(app.ui.LinkService.pairActive);
    }

    /** The voice command "about" shows the licence notice with assets/licenses/NOTICE.txt. */
    @Test public void aboutShowsTheLicenceNotice() throws Exception {
        MainActivity a = MainActivityTest.start();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        new app.ui.SpeechCallbackImpl(a).runCommand("about");
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.PopupWindow notice = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertTrue(notice.isShowing());
        String body = ((TextView) notice.getContentView().findViewById(R.id.notice_body)).getText().toString();
        assertTrue(body, body.contains("Third-party notices") && body.contains("DejaVu Sans Mono"));
    }
}
