/*
 * Tests the arcade activity as the launcher starts it. Each test gets a fresh, fully set-up
 * activity from arcade() and reaches its private fields through Fields.get. Robolectric's WebView
 * records what it loaded and the last script it evaluated instead of running them, so most checks
 * read those records after sending remote keys with MainActivityTest.key. One test runs the page's
 * own script in Rhino against a stubbed browser to follow keys through the menu. Another talks
 * real HTTP to the pad server and idles the main looper so the server's updates reach the page.
 */
package com.dorravio.home;

import static com.dorravio.home.Fields.get;
import static com.dorravio.home.Fields.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dorravio.home.MainActivityTest.key;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The arcade as the launcher starts it: its page, the remote's keys, the phone pads, a renderer crash, pause. */
@RunWith(RobolectricTestRunner.class)
public class ArcadeActivityTest {

    /**
     * Fields.type looks the activity class up by name, and setup() takes it through create, start
     * and resume, so every caller gets a visible arcade.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> arcade() {
        return Robolectric.buildActivity((Class<Activity>) type("com.dorravio.home.ArcadeActivity")).setup();
    }

    @Test
    public void pageLoadsWithThemeAndRemoteKeysReachIt() throws Exception {
        Activity a = arcade().get();
        WebView web = (WebView) get(a, "webView");
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://appassets.androidplatform.net/assets/games/index.html#"));
        // The URL's fragment is URI-encoded JSON, so everything after the first '#' is decoded and
        // parsed, and theme.accent must be six lowercase hex digits, such as "#1a2b3c".
        JSONObject hash = new JSONObject(Uri.decode(url.substring(url.indexOf('#') + 1)));
        assertTrue(hash.getJSONObject("theme").getString("accent").matches("#[0-9a-f]{6}"));
        // The page and its script come from the assets; anything else is 404.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Asking the client for the loaded URL itself returns the arcade page, and that page must
        // name the host object that key scripts call.
        WebResourceResponse page = client.shouldInterceptRequest(web, request(url));
        assertTrue(read(page.getData()).contains("OmarchyArcadeHost"));
        // remotes.json sits under the same assets prefix but is not one of the served files, so it
        // gets a 404 response instead of its content.
        assertEquals(404, client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/assets/remotes.json")).getStatusCode());
        // The pad server starts in the background and then sends the page its address: let that come first.
        for (int i = 0; i < 200 && get(a, "lastPadState") == null; i++) {
            Thread.sleep(25);
            // Idling runs whatever the server thread posted to the main looper, which is how
            // lastPadState gets set. The 200 tries of 25 ms bound the wait at about five seconds.
            idle();
        }

        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        // Keys reach the page as named strings, and the script checks window.OmarchyArcadeHost
        // first, so a page without the host object ignores them instead of throwing.
        assertEquals("window.OmarchyArcadeHost&&OmarchyArcadeHost.key('left')", shadowOf(web).getLastEvaluatedJavascript());
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals("window.OmarchyArcadeHost&&OmarchyArcadeHost.key('back')", shadowOf(web).getLastEvaluatedJavascript());
        // Answering the BACK script's callback with "true" means the page handled BACK, so the
        // activity keeps running.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(a.isFinishing());
        // A BACK the page does not take closes the arcade.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(a.isFinishing());
    }

    /** The page's menu as the remote drives it: UP from the first game reaches EXIT, and OK there leaves the arcade. */
    @Test
    public void okOnTheMenusExitRowLeavesTheArcade() throws Exception {
        Activity a = arcade().get();
        WebView web = (WebView) get(a, "webView");
        // The page text is fetched through the WebView client, so the script that runs is the one
        // the assets serve.
        String page = read(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(shadowOf(web).getLastLoadedUrl())).getData());
        Context js = Context.enter();
        try {
            // Level -1 makes Rhino interpret the script rather than compile it to classes.
            js.setOptimizationLevel(-1);
            ScriptableObject window = js.initStandardObjects();
            // The global scope is also the window, and window.window points back to it, so both
            // window.X and a bare X resolve in the page.
            window.put("window", window, window);
            // The activity's real OmarchyAndroid interface object is exposed to the script, so
            // calls the page makes through it reach the activity.
            window.put("OmarchyAndroid", window, Context.javaToJS(shadowOf(web).getJavascriptInterface("OmarchyAndroid"), window));
            // What the page takes from the browser (elements, a canvas, the URL, a timer, fetch), doing nothing here.
            js.evaluateString(window, "var els = {}; function el() { return {style: {setProperty: function () {}}, getContext: function () {}}; }"
                    + "var document = {documentElement: el(), getElementById: function (id) { return els[id] = els[id] || el(); }};"
                    + "var location = {hash: ''}; function setInterval() {} function addEventListener() {}"
                    + "function fetch() { return {then: function () { return this; }, catch: function () {}}; }", "browser", 1, null);
            // The text between the last "<script>" and "</script>" is taken as the page script.
            // The +8 skips the length of "<script>" itself.
            js.evaluateString(window, page.substring(page.lastIndexOf("<script>") + 8, page.lastIndexOf("</script>")), "index.html", 1, null);
            key(a, KeyEvent.KEYCODE_DPAD_UP);
            // The script the activity sent to the WebView is run in Rhino, so the page's key
            // handler sees UP just as the browser would have.
            js.evaluateString(window, shadowOf(web).getLastEvaluatedJavascript(), "key", 1, null);
            // The getElementById stub keeps each element in els, so els.list holds the menu HTML
            // the page wrote, and its selected last row must be EXIT.
            assertTrue(js.evaluateString(window, "els.list.innerHTML", "list", 1, null).toString().endsWith("<div class=\"item sel\">EXIT</div>"));
            key(a, KeyEvent.KEYCODE_ENTER);
            js.evaluateString(window, shadowOf(web).getLastEvaluatedJavascript(), "key", 1, null);
            // After ENTER, the activity can only finish because of the page's call through
            // OmarchyAndroid.
            assertTrue(a.isFinishing());
        } finally {
            // Exiting pairs with Context.enter and releases this thread's Rhino context, even when
            // an assertion fails.
            Context.exit();
        }
    }

    /**
     * The pad server puts a pairing URL in its pairingCode field once it is listening. The first
     * two phone ids get seats 1 and 2, and a third id is answered with seat 0.
     */
    @Test
    public void phonePadsGetSeatsAndSendKeys() throws Exception {
        Activity a = arcade().get();
        WebView web = (WebView) get(a, "webView");
        Object server = get(a, "padServer");
        String padUrl = null;
        for (int i = 0; i < 200 && padUrl == null; i++) {
            Thread.sleep(25);
            // The field is polled up to 200 times at 25 ms, because the server starts on another
            // thread.
            padUrl = (String) get(server, "pairingCode");
        }
        assertNotNull("pad server started", padUrl);
        String base = padUrl.substring(0, padUrl.indexOf("/p/"));
        String code = padUrl.substring(padUrl.lastIndexOf('/') + 1);

        // The pairing page is served over plain HTTP and includes the /hello call a phone makes to
        // join.
        assertTrue(http(padUrl).contains("/hello"));
        assertEquals("{\"p\":1}", http(base + "/hello?c=" + code + "&i=one"));
        assertEquals("{\"p\":2}", http(base + "/hello?c=" + code + "&i=two"));
        assertEquals("{\"p\":0}", http(base + "/hello?c=" + code + "&i=three"));
        // Idling delivers the server's posted update, and the page's last script must carry the
        // code and the seated players [1,2].
        idle();
        String pad = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(pad, pad.contains(code) && pad.contains("\"players\":[1,2]"));

        // A key from phone "two" gets an empty 2xx body and reaches the page as key('ok',2), with
        // 2 being that phone's seat.
        assertEquals("", http(base + "/k?c=" + code + "&i=two&k=ok"));
        idle();
        assertEquals("window.OmarchyArcadeHost&&OmarchyArcadeHost.key('ok',2)", shadowOf(web).getLastEvaluatedJavascript());
        // A wrong pairing code gets a non-2xx status, which http() turns into null.
        assertNull(http(base + "/k?c=wrong&i=two&k=ok"));
    }

    @Test
    public void rendererCrashRebuildsOnceThenCloses() throws Exception {
        Activity a = arcade().get();
        WebView first = (WebView) get(a, "webView");
        // The first renderer loss needs an idle before the new WebView is in the field. The second
        // one finishes the activity at once and shows the arcade_unavailable toast.
        shadowOf(first).getWebViewClient().onRenderProcessGone(first, null);
        idle();
        WebView second = (WebView) get(a, "webView");
        assertNotNull(second);
        assertNotSame(first, second);
        assertFalse(a.isFinishing());
        shadowOf(second).getWebViewClient().onRenderProcessGone(second, null);
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.arcade_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseTellsThePage() throws Exception {
        ActivityController<Activity> c = arcade();
        WebView web = (WebView) get(c.get(), "webView");
        // Pausing the controller leads the activity to call pause() on the page.
        c.pause();
        assertEquals("window.OmarchyArcadeHost&&OmarchyArcadeHost.pause()", shadowOf(web).getLastEvaluatedJavascript());
    }

    static void idle() {
        // Runs the tasks already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The body of a 2xx answer, or null for any other status. */
    static String http(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A status under 300 returns the body, and any higher status returns null, so callers
            // can check a refusal with assertNull.
            return c.getResponseCode() < 300 ? read(c.getInputStream()) : null;
        } finally {
            c.disconnect();
        }
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies 8 KB chunks until read returns 0 or -1, then decodes the whole body as UTF-8. The
        // stream is closed here.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toString(StandardCharsets.UTF_8.name());
    }

    static WebResourceRequest request(String url) {
        // A main-frame GET request with no headers and no redirect is enough for
        // shouldInterceptRequest to pick a response by URL alone.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
