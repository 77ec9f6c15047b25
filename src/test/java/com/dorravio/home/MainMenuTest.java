package com.dorravio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 8 job 1: the main menu opens from the MENU key and lists its rows, BACK closes it; rows open sections. */
@RunWith(RobolectricTestRunner.class)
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

    @Test public void menuKeyOpensTheMainMenuAndBackClosesIt() throws Exception {
        MainActivity a = MainActivityTest.start();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_MENU);
        assertTrue(a.menuPopup.popup.isShowing());
        assertEquals(a.getString(R.string.voice_search), label(a, 1));
        StringBuilder labels = new StringBuilder();
        for (int i = 1; i < a.menuPopup.itemsContainer.getChildCount(); i++) labels.append(label(a, i)).append(',');
        assertTrue(labels.toString(), labels.toString().contains(",WireGuard VPN,"));
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.menuPopup.popup.isShowing());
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

    /** Issue 12 job 1: the open Remote menu is rebuilt in place for a new pair code (and for a PC that pairs). */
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

    /** Job 5: the voice command "about" shows the licence notice with assets/licenses/NOTICE.txt. */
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
