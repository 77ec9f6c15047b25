/*
 * Starts the web-app activity with id, name, url and ua extras, then checks the loaded page, user
 * agent, menu rows, request filtering, injected keys and launchers. The activity and its inner
 * types are reached by reflection through Fields (type, get, call, make), so class and field names
 * appear as strings. config() is dorravio.json in the external files directory, or in internal
 * files when that is null. The first test writes that file before starting and reads it back after
 * the mode change.
 */
package com.dorravio.home;

import static com.dorravio.home.Fields.call;
import static com.dorravio.home.Fields.get;
import static com.dorravio.home.Fields.make;
import static com.dorravio.home.Fields.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web-app window as its launchers start it. */
@RunWith(RobolectricTestRunner.class)
public class WebAppActivityTest {

    /**
     * The cast is unchecked because type returns the class by name; the name extra is always Docs.
     */
    @SuppressWarnings("unchecked")
    static Activity start(String id, String url, String ua) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type("com.dorravio.home.WebAppActivity"))
                .putExtra("id", id).putExtra("name", "Docs").putExtra("url", url).putExtra("ua", ua);
        return Robolectric.buildActivity((Class<Activity>) type("com.dorravio.home.WebAppActivity"), intent).setup().get();
    }

    static File config() {
        Application app = RuntimeEnvironment.getApplication();
        File dir = app.getExternalFilesDir(null);
        return new File(dir != null ? dir : app.getFilesDir(), "dorravio.json");
    }

    @Test
    public void loadsWithItsUserAgentAndTheMenuKeepsTheMode() throws Exception {
        // The entry's id docs matches the started id, so the menu's mode change can find and
        // rewrite this entry.
        Files.write(config().toPath(), "{\"webapps\":[{\"id\":\"docs\",\"name\":\"Docs\",\"url\":\"https://example.org/\",\"ua\":\"desktop\"}]}"
                .getBytes(StandardCharsets.UTF_8));
        Activity a = start("docs", "https://example.org/", "desktop");
        WebView web = (WebView) get(a, "webView");
        assertEquals("https://example.org/", shadowOf(web).getLastLoadedUrl());
        // Desktop mode gives a user agent with the X11 Linux marker.
        assertTrue(web.getSettings().getUserAgentString().contains("X11; Linux x86_64"));

        // A full MENU press, down then up, opens the popup.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(((PopupWindow) get(get(a, "popupMenu"), "popup")).isShowing());
        // Menu row 1: mobile/desktop, kept in the web app's config entry.
        call(make("app.ui.WebAppMenuAction", a, 1), "handle", new Object[] {null});
        assertEquals("mobile", get(a, "uaMode"));
        assertFalse(web.getSettings().getUserAgentString().contains("X11"));
        // Reread from disk to show the mode was written out, not only held in memory.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(config().toPath()), StandardCharsets.UTF_8));
        assertEquals("mobile", saved.getJSONArray("webapps").getJSONObject(0).getString("ua"));
        // Menu row 0: the virtual cursor.
        call(make("app.ui.WebAppMenuAction", a, 0), "handle", new Object[] {null});
        assertEquals(true, get(a, "cursorMode"));

        // BACK on release finishes the window.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusesNonWebUrlsBlocksPlainHttpAndBridgesXKeys() throws Exception {
        // A file: URL is refused at start, so the activity finishes at once.
        assertTrue(start("docs", "file:///etc/hosts", "mobile").isFinishing());

        Activity a = start("x", "https://x.com/home", "desktop");
        WebView web = (WebView) get(a, "webView");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Plain http to a public host gets a 403 response. Plain http to a 192.168 address and any
        // https return null, which lets WebView load them normally.
        assertEquals(403, client.shouldInterceptRequest(web, ArcadeActivityTest.request("http://example.com/a.js")).getStatusCode());
        assertNull(client.shouldInterceptRequest(web, ArcadeActivityTest.request("http://192.168.1.20/a.js")));
        assertNull(client.shouldInterceptRequest(web, ArcadeActivityTest.request("https://example.com/a.js")));
        // Finishing a page on that host injects a key script, here mapping ArrowDown to 'j', and
        // shows the key hint.
        client.onPageFinished(web, "https://x.com/home");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("ArrowDown:['j']"));
        assertEquals(a.getString(R.string.webapp_keys_hint), ((TextView) get(a, "messageView")).getText().toString());
    }

    @Test
    public void launchersOpenIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Class<?> screen = type("com.dorravio.home.WebAppActivity");
        // launch takes the context and a WebApp and starts the activity with the entry's fields as
        // extras.
        call(screen, "launch", app, make("app.ui.WebApp", "docs", "Docs", "https://example.org/", "D", "desktop"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals("https://example.org/", started.getStringExtra("url"));
        assertEquals("desktop", started.getStringExtra("ua"));
        // The flags must be exactly NEW_TASK and CLEAR_TOP: a new task because the context is the
        // application, and clear-top so a running instance is brought forward.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        // launchDesktop derives the id from the name, so "You Tube" becomes "you-tube", and forces
        // desktop mode.
        call(screen, "launchDesktop", app, "You Tube", "https://www.youtube.com/watch?v=x");
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("you-tube", started.getStringExtra("id"));
        assertEquals("desktop", started.getStringExtra("ua"));

        call(type("com.dorravio.home.ArcadeActivity"), "start2", app);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.dorravio.home.ArcadeActivity", started.getComponent().getClassName());
    }
}
