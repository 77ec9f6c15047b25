/*
 * Runs the link server for real on its loopback port and talks to it over plain sockets with
 * hand-written HTTP/1.1, so status lines, headers and cookies are tested along with the routes.
 * Setup builds the service and server and starts listening before each test, and teardown stops it
 * and clears the process-wide AgentBoard. In these tests the token and config routes are called
 * with no token, and the app tokens they issue then reach the scoped API. Screens the server
 * starts are caught from Robolectric's record of started activities after the main looper is
 * idled.
 */
package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.ui.LinkService;
import app.ui.TvSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The link server on 127.0.0.1:47800 as curl on this device sees it: the token API's own jobs. */
@RunWith(RobolectricTestRunner.class)
public class LinkServerTest {
    final Application app = RuntimeEnvironment.getApplication();
    LinkService service;

    @Before
    public void listen() throws Exception {
        // As BackgroundTask 1 sets it up, without the network and screen callbacks.
        service = new LinkService(app);
        LinkService.instance = service;
        PairingStore store = new PairingStore();
        store.pcs = new LinkedHashMap();
        store.file = new File(app.getFilesDir(), "link.json");
        // A fresh random tv id, 16 bytes written as hex.
        store.tvId = CryptoUtil.toHex(CryptoUtil.randomBytes(16));
        service.server = new TextUtil(service, store);
        // updateListen opens the port; isRunning confirms it before any test connects.
        service.updateListen();
        assertTrue(service.isRunning());
    }

    @After
    public void stop() {
        // Stopping frees the port for the next test's setup.
        service.server.stop();
        LinkService.instance = null;
        // The live board is one per process (an ask lands on it).
        synchronized (AgentBoard.INSTANCE) {
            AgentBoard.INSTANCE.agents.clear();
            AgentBoard.INSTANCE.events.clear();
        }
    }

    /** One request over a socket, as curl sends it: {status, head, body}. */
    JSONObject http(String method, String path, String token, String body) throws Exception {
        return http(method, path, token, body, "");
    }

    /**
     * Sends Connection: close, so the reply ends with the connection and the read loop below stops
     * at end of stream. Extra headers must be whole lines ending in CRLF.
     */
    JSONObject http(String method, String path, String token, String body, String headers) throws Exception {
        byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket("127.0.0.1", TextUtil.PORT)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n"
                    + (token == null ? "" : "Authorization: Bearer " + token + "\r\n") + headers
                    + "Content-Type: application/json\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // Reads until read returns -1 or 0; the 10-second socket timeout bounds a server that
            // never closes.
            for (int n; (n = in.read(chunk)) > 0; ) all.write(chunk, 0, n);
            String text = all.toString("UTF-8");
            int split = text.indexOf("\r\n\r\n");
            // The status is the three characters after "HTTP/1.1 ", offsets 9 to 11; head is
            // everything before the blank line and body everything after it.
            return new JSONObject().put("status", Integer.parseInt(text.substring(9, 12)))
                    .put("head", text.substring(0, split)).put("body", text.substring(split + 4));
        }
    }

    JSONObject json(JSONObject reply) throws Exception {
        return new JSONObject(reply.getString("body"));
    }

    String issue(String name, String scope) throws Exception {
        // Issued with no token, then checked to be 200 before the secret is returned.
        JSONObject issued = http("POST", "/v1/tokens", null, new JSONObject().put("name", name).put("scope", scope).toString());
        assertEquals(200, issued.getInt("status"));
        return json(issued).getString("token");
    }

    @Test
    public void tokensAreIssuedListedLeveledAndRevokedFromThisDevice() throws Exception {
        // Without a token the state route answers 401, and so does the token once it is revoked
        // below.
        assertEquals(401, http("GET", "/v1/state", null, null).getInt("status"));
        JSONObject issued = json(http("POST", "/v1/tokens", null, "{\"name\":\"notes\",\"scope\":\"notify\"}"));
        String id = issued.getString("id");
        String token = issued.getString("token");
        assertEquals("notes", json(http("GET", "/v1/tokens", null, null)).getJSONArray("apps").getJSONObject(0).getString("name"));
        // The reply echoes the stored levels.
        JSONObject levels = json(http("PUT", "/v1/tokens/" + id, null, "{\"maxLevel\":\"warn\",\"minLevel\":\"warn\"}"));
        assertEquals("warn", levels.getString("maxLevel"));
        assertEquals(200, http("GET", "/v1/state", token, null).getInt("status"));
        assertEquals(200, http("DELETE", "/v1/tokens/" + id, null, null).getInt("status"));
        assertEquals(401, http("GET", "/v1/state", token, null).getInt("status"));
    }

    @Test
    public void stateAndItsStream() throws Exception {
        String token = issue("board", "read");
        assertTrue(json(http("GET", "/v1/state", token, null)).length() > 0);
        // The stream stays open, so there is no Connection: close and the read goes byte by byte
        // until the first state event arrives or the stream ends.
        try (Socket socket = new Socket("127.0.0.1", TextUtil.PORT)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(("GET /v1/stream HTTP/1.1\r\nHost: 127.0.0.1\r\nAuthorization: Bearer " + token + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            StringBuilder seen = new StringBuilder();
            while (!seen.toString().contains("event: state")) {
                int c = in.read();
                if (c < 0) break;
                seen.append((char) c);
            }
            assertTrue(seen.toString(), seen.toString().startsWith("HTTP/1.1 200") && seen.toString().contains("text/event-stream"));
            assertTrue(seen.toString().contains("event: state"));
        }
    }

    @Test
    public void notifyShowsANoticeWithinTheTokensLevels() throws Exception {
        JSONObject issued = json(http("POST", "/v1/tokens", null, "{\"name\":\"ci\",\"scope\":\"notify\",\"maxLevel\":\"warn\"}"));
        String token = issued.getString("token");
        // An alert from a token capped at warn is still shown, with capped warn in the reply; the
        // toast reads name: title — text.
        JSONObject shown = json(http("POST", "/v1/notify", token, "{\"title\":\"Build\",\"text\":\"green\",\"level\":\"alert\"}"));
        assertEquals("warn", shown.getString("capped"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ci: Build \u2014 green", ShadowToast.getTextOfLatestToast());
        // Raising minLevel to warn makes an info notice come back filtered instead of shown.
        http("PUT", "/v1/tokens/" + issued.getString("id"), null, "{\"minLevel\":\"warn\"}");
        assertTrue(json(http("POST", "/v1/notify", token, "{\"text\":\"quiet\",\"level\":\"info\"}")).getBoolean("filtered"));
    }

    @Test
    public void openStartsTheNamedScreen() throws Exception {
        String token = issue("remote", "control");
        assertEquals(200, http("POST", "/v1/open", token, "{\"target\":\"radiomarchy\"}").getInt("status"));
        Intent opened = null;
        // The screen may be started after the reply, so this polls up to 100 times with 20 ms
        // pauses, about two seconds.
        for (int i = 0; i < 100 && opened == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            opened = shadowOf(app).getNextStartedActivity();
            if (opened == null) Thread.sleep(20);
        }
        assertEquals("com.dorravio.home.RadioActivity", opened.getComponent().getClassName());
        assertEquals(400, http("POST", "/v1/open", token, "{\"target\":\"nowhere\"}").getInt("status"));
    }

    @Test
    public void settingsAreReadAndChanged() throws Exception {
        String token = issue("settings", "control");
        assertEquals(200, http("GET", "/v1/settings/schema", token, null).getInt("status"));
        assertTrue(json(http("GET", "/v1/settings", token, null)).has("values"));
        assertEquals(200, http("PATCH", "/v1/settings", token, "{\"textTiles\":true}").getInt("status"));
        assertEquals(true, json(http("GET", "/v1/settings", token, null)).getJSONObject("values").get("textTiles"));
        // An unknown value for uiSize is refused with 400.
        assertEquals(400, http("PATCH", "/v1/settings", token, "{\"uiSize\":\"enormous\"}").getInt("status"));
    }

    @Test
    public void configBackupRestoreAndDiagnostics() throws Exception {
        // A backup is read, one section changed and the whole config written back, then checked in
        // the stored settings.
        JSONObject config = json(http("GET", "/v1/config", null, null)).getJSONObject("config");
        config.put("briefing", new JSONObject().put("title", "Restored"));
        assertEquals(200, http("PUT", "/v1/config", null, new JSONObject().put("config", config).toString()).getInt("status"));
        assertEquals("Restored", TvSettings.readConfigJson(app).getJSONObject("briefing").getString("title"));
        String token = issue("doctor", "control");
        assertEquals(200, http("GET", "/v1/diagnostics", token, null).getInt("status"));
        // App tokens never reach the config.
        assertEquals(404, http("GET", "/v1/config", token, null).getInt("status"));
    }

    @Test
    public void rateLimitBadJsonAndUnknownRoutes() throws Exception {
        String token = issue("busy", "notify");
        assertEquals(400, http("POST", "/v1/notify", token, "{not json").getInt("status"));
        assertEquals(404, http("GET", "/v1/nothing-here", token, null).getInt("status"));
        int status = 200;
        // Repeats state reads, at most 40, until one answers 429; reaching 40 without it fails the
        // assertion.
        for (int i = 0; i < 40 && status != 429; i++) status = http("GET", "/v1/state", token, null).getInt("status");
        assertEquals(429, status);
    }

    @Test
    public void theBrowserSettingsPageAsksTheTvThenChangesSettings() throws Exception {
        // The Remote menu's "Web settings" switch, and agent questions on the TV.
        TvSettings.update(app, new app.ui.BoolSettingWriter(2, true));
        // agentAlert is turned on through the config route before the session is asked for.
        http("PUT", "/v1/config", null, "{\"config\":{\"agentAlert\":true}}");
        JSONObject page = http("GET", "/settings/", null, null);
        assertEquals(200, page.getInt("status"));
        assertTrue(page.getString("body").contains("settings.js"));
        assertEquals(200, http("GET", "/settings/settings.js", null, null).getInt("status"));
        // The Origin header goes with each browser-style request from here on.
        String origin = "Origin: http://127.0.0.1\r\n";
        // newPin supplies the code the session request carries.
        String pin = LinkService.newPin();
        JSONObject asked = json(http("POST", "/v1/settings/session", null, "{\"device\":\"laptop\",\"code\":\"" + pin + "\"}", origin));
        // The TV asks its owner; the owner allows control.
        shadowOf(Looper.getMainLooper()).idle();
        Intent question = shadowOf(app).getNextStartedActivity();
        android.app.Activity shown = Robolectric.buildActivity(com.dorravio.home.AgentQuestionActivity.class, question).setup().get();
        // Advances the main looper clock two seconds before clicking, as the ask test does.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Clicks the button labelled with the web_ask_control string, giving the browser control.
        assertTrue(click(shown.getWindow().getDecorView(), app.getString(com.dorravio.home.R.string.web_ask_control)));
        JSONObject approved = http("GET", "/v1/settings/session/" + asked.getString("id"), null, null);
        assertEquals("approved", json(approved).getString("state"));
        String head = approved.getString("head");
        // Cuts the otv_web cookie out of the Set-Cookie header, from its name up to the first
        // semicolon after it, leaving out the attributes.
        String cookie = head.substring(head.indexOf("otv_web="), head.indexOf(';', head.indexOf("otv_web=")));
        // A session request carries the cookie, the origin and the CSRF value from the approval
        // reply.
        String session = "Cookie: " + cookie + "\r\n" + origin + "X-Omarchy-CSRF: " + json(approved).getString("csrf") + "\r\n";
        assertEquals(200, http("PATCH", "/v1/settings", null, "{\"textTiles\":true}", session).getInt("status"));
        assertEquals(true, json(http("GET", "/v1/settings", null, null, session)).getJSONObject("values").get("textTiles"));
        assertEquals(200, http("GET", "/v1/settings/tokens", null, null, session).getInt("status"));
        // Without the CSRF header the same PATCH answers 403 even with a valid cookie.
        assertEquals(403, http("PATCH", "/v1/settings", null, "{\"textTiles\":false}", "Cookie: " + cookie + "\r\n" + origin).getInt("status"));
    }

    /**
     * Depth-first search of the view tree for a Button whose text equals the given text; it clicks
     * the first match and returns performClick's result, or false when none matches.
     */
    static boolean click(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void theSdkIsServedWithoutAToken() throws Exception {
        // The SDK script is served without a token, as JavaScript that mentions the notify route.
        JSONObject sdk = http("GET", "/v1/sdk/dorravio.js", null, null);
        assertEquals(200, sdk.getInt("status"));
        assertTrue(sdk.getString("head").contains("text/javascript"));
        assertTrue(sdk.getString("body").contains("/v1/notify"));
    }

    @Test
    public void askShowsTheQuestionAndAKeyPressAnswersIt() throws Exception {
        http("PUT", "/v1/config", null, "{\"config\":{\"agentAlert\":true}}");
        String token = issue("ci", "notify");
        // The ask returns an id; the answer is read back by that id with wait=5 on the request.
        JSONObject asked = json(http("POST", "/v1/ask", token, "{\"question\":\"Merge?\",\"choices\":[\"Yes\",\"No\"]}"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent question = shadowOf(app).getNextStartedActivity();
        assertEquals("com.dorravio.home.AgentQuestionActivity", question.getComponent().getClassName());
        android.app.Activity shown = Robolectric.buildActivity(com.dorravio.home.AgentQuestionActivity.class, question).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Clicking the Yes button answers the question with that choice.
        assertTrue(click(shown.getWindow().getDecorView(), "Yes"));
        JSONObject answer = json(http("GET", "/v1/ask/" + asked.getString("id") + "?wait=5", token, null));
        assertEquals("answered", answer.getString("state"));
        assertEquals("Yes", answer.getString("answer"));
    }
}
