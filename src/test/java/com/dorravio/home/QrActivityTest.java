/*
 * Starts the QR screen through its own intent factory and checks the page it hands to its WebView
 * and the limits it puts on the text. start builds the intent with a title, the text, a hint and a
 * flag, then runs the activity through setup, so each test sees it already created, started and
 * resumed. The tests read the loaded HTML from the WebView's shadow and the script from the app's
 * assets.
 */
package com.dorravio.home;

import static com.dorravio.home.Fields.get;
import static com.dorravio.home.Fields.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The QR screen as its senders start it (QrActivity.createIntent). */
@RunWith(RobolectricTestRunner.class)
public class QrActivityTest {

    /**
     * The cast is unchecked because the activity class is looked up by name at run time, so the
     * compiler cannot know its type.
     */
    @SuppressWarnings("unchecked")
    static Activity start(String text) throws Exception {
        Intent intent = (Intent) Fields.call(type("com.dorravio.home.QrActivity"), "createIntent",
                RuntimeEnvironment.getApplication(), "Link <agent>", text, "Scan it", true);
        return Robolectric.buildActivity((Class<Activity>) type("com.dorravio.home.QrActivity"), intent).setup().get();
    }

    @Test
    public void showsTheTextAsAQrCodeAndClosesOnBack() throws Exception {
        Activity a = start("https://example.org/pair?t=42");
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) get(a, "webView")).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/games/", page.baseUrl);
        assertTrue(page.data.contains("<script src='qrcode.js'>"));
        // Both forms are accepted because a JSON encoder may or may not escape forward slashes as
        // \/.
        assertTrue(page.data.contains("var t=\"https:\\/\\/example.org\\/pair?t=42\"") || page.data.contains("var t=\"https://example.org/pair?t=42\""));
        // The angle brackets of the title must reach the page HTML-escaped, not as markup.
        assertTrue(page.data.contains("<h1>Link &lt;agent&gt;</h1>"));
        // The script the page loads is in the assets, with the calls the page makes.
        String lib = new Scanner(a.getAssets().open("games/qrcode.js"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(lib.contains("qrcode.stringToBytesFuncs['UTF-8']") && lib.contains("createSvgTag"));
        // Back must close the screen: the activity is finishing right after the key, with no extra
        // looper step.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusesEmptyOrTooLongText() throws Exception {
        assertTrue(start("").isFinishing());
        // 1201 characters is refused and 1200 is accepted, so together these lines pin the upper
        // bound at exactly 1200.
        assertTrue(start(new String(new char[1201]).replace('\0', 'x')).isFinishing());
        assertTrue(!start(new String(new char[1200]).replace('\0', 'x')).isFinishing());
    }
}
