/*
 * Exercises the token API route by route without a socket: each test fills an HttpRequest by hand,
 * passes it to the router of a TextUtil built over an in-memory PairingStore, and reads back the
 * status and JSON body. Setup issues two app tokens, one with control scope and one with notify
 * scope, so a test can show which scope a route needs by the 403 the other gets. Screens a route
 * starts are caught from Robolectric's record of started activities once the main looper is idled.
 * After each test the static LinkService.instance, AgentPageActivity.current and the process-wide
 * AgentBoard are reset so nothing carries into the next.
 */
package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.config.HttpResponse;
import app.ui.CastIntents;
import app.ui.LinkService;
import app.ui.TvSettings;

import com.dorravio.home.AgentPageActivity;
import com.dorravio.home.CastPlayerActivity;
import com.dorravio.home.CastViewActivity;
import com.dorravio.home.HomeKeysEventsTest;
import com.dorravio.home.LiveActivity;
import com.dorravio.home.MediaFiles;
import com.dorravio.home.MainActivity;
import com.dorravio.home.SceneActivity;
import com.dorravio.home.ShiftActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The token API's route families through the link server's own router (TextUtil.handleRequest)
 * with app tokens: agent pages, radio stations, widgets and widget pages, Home Assistant, night
 * shift, live board, skills, briefing, debates, scenes, teletext, guide, MCP and cast.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentApiFamiliesTest {
    final Application app = RuntimeEnvironment.getApplication();
    LinkService service;
    /**
     * Secrets of the two app tokens issued before each test; sending one route with both shows
     * which scope it accepts.
     */
    String control, notify;

    @Before
    public void theServer() {
        // The service and its server as BackgroundTask 1 sets them up, without listening: the
        // requests go straight into the router.
        service = new LinkService(app);
        // Published as the static instance so code that reads LinkService.instance finds this
        // service; the @After clears it again.
        LinkService.instance = service;
        PairingStore store = new PairingStore();
        // No PCs are paired, so each request here is authorised by one of the app tokens issued
        // below.
        store.pcs = new LinkedHashMap();
        store.file = new File(app.getFilesDir(), "link.json");
        store.tvId = "00112233445566778899aabbccddeeff";
        // The router that send() calls; its agentApi holds the app token registry used just after.
        service.server = new TextUtil(service, store);
        // Issue time in whole seconds since the epoch.
        long now = System.currentTimeMillis() / 1000L;
        // issueDefault returns an array whose second element is the secret sent as the Bearer
        // value; the first element is not used here.
        control = service.server.agentApi.appTokens.issueDefault("agent", "control", now)[1];
        notify = service.server.agentApi.appTokens.issueDefault("notes", "notify", now)[1];
    }

    /** The live board is one per process: the next test class starts with it empty. */
    @After
    public void clearTheBoard() {
        // Locked on the board itself so the two clears do not interleave with another thread
        // touching it.
        synchronized (AgentBoard.INSTANCE) {
            AgentBoard.INSTANCE.agents.clear();
            AgentBoard.INSTANCE.events.clear();
        }
        LinkService.instance = null;
        // AgentPageActivity.current is static; clearing it keeps a page screen built in one test
        // from being seen by the next.
        AgentPageActivity.current = null;
    }

    /**
     * Builds a request as the socket reader would and calls handleRequest with null for its last
     * three arguments. The Authorization header is stored under its lowercase name.
     */
    HttpResponse send(String token, String method, String path, byte[] body) {
        HttpRequest request = new HttpRequest();
        request.method = method;
        request.path = path;
        request.host = "HTTP/1.1";
        request.version = "127.0.0.1";
        request.headers.put("authorization", "Bearer " + token);
        request.bodyBytes = body;
        return service.server.handleRequest(request, null, null, null);
    }

    /** {status, reply}: the status and the JSON body of one call. */
    JSONObject call(String token, String method, String path, Object body) throws Exception {
        // A null body is sent as an empty byte array; any other body as the UTF-8 bytes of its
        // toString, so a JSONObject travels as its JSON text.
        HttpResponse response = send(token, method, path, body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8));
        String text = new String(response.body, StandardCharsets.UTF_8);
        // An empty reply body becomes an empty JSONObject so callers can read reply fields without
        // a null check; a body that is not JSON throws here and fails the test.
        return new JSONObject().put("status", response.status).put("reply", text.isEmpty() ? new JSONObject() : new JSONObject(text));
    }

    /**
     * Fails the test unless the status is 200, putting the method, path and whole result into the
     * message, and returns only the reply.
     */
    JSONObject ok(String token, String method, String path, Object body) throws Exception {
        JSONObject result = call(token, method, path, body);
        assertEquals(method + " " + path + ": " + result, 200, result.getInt("status"));
        return result.getJSONObject("reply");
    }

    /**
     * Idles the main looper first so work a route posted there, such as starting a screen, has
     * run, then takes the next started intent, or null if none. Each call consumes one intent, so
     * calling it and ignoring the result drains a stray one.
     */
    Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void agentPagesOpenAndTilesKeepTheirBadge() throws Exception {
        // A page on a private LAN address is accepted and opens AgentPageActivity; the public
        // https address just after is refused with 400.
        ok(control, "POST", "/v1/page", new JSONObject().put("url", "http://192.168.1.20:8080/board"));
        Intent page = started();
        assertNotNull(page);
        assertEquals(AgentPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(400, call(control, "POST", "/v1/page", new JSONObject().put("url", "https://example.com/")).getInt("status"));
        // DELETE closes the pages on show.
        AgentPageActivity shown = Robolectric.buildActivity(AgentPageActivity.class, page).setup().get();
        assertTrue(ok(control, "DELETE", "/v1/page", null).getBoolean("closed"));
        // The close reaches the activity through the main looper, so it is idled before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isFinishing());

        // PUT creates a page tile under the id in the path, build. A notify token may set its
        // badge, but deleting it needs control and notify gets 403.
        ok(control, "PUT", "/v1/pages/build", new JSONObject().put("name", "Build").put("url", "http://192.168.1.20:8080/"));
        assertEquals(7, ok(notify, "POST", "/v1/pages/build/badge", new JSONObject().put("badge", 7)).getInt("badge"));
        JSONArray pages = ok(notify, "GET", "/v1/pages", null).getJSONArray("pages");
        assertEquals("Build", pages.getJSONObject(0).getString("name"));
        assertEquals(7, pages.getJSONObject(0).getInt("badge"));
        assertEquals(403, call(notify, "DELETE", "/v1/pages/build", null).getInt("status"));
        ok(control, "DELETE", "/v1/pages/build", null);
        // After the delete the list is empty, so the tile was the only page.
        assertEquals(0, ok(control, "GET", "/v1/pages", null).getJSONArray("pages").length());
    }

    @Test
    public void radioStationsListTheBuiltInOneFirstAndTakeNewOnes() throws Exception {
        // The built-in station is listed first and a posted station is appended, so the new one is
        // looked for at the end of the list.
        JSONArray stations = ok(notify, "GET", "/v1/radio/stations", null).getJSONArray("stations");
        assertEquals("omarchy", stations.getJSONObject(0).getString("id"));
        ok(control, "POST", "/v1/radio/stations", new JSONObject().put("name", "Jazz").put("url", "https://jazz.example.com/stream"));
        stations = ok(notify, "GET", "/v1/radio/stations", null).getJSONArray("stations");
        assertEquals("Jazz", stations.getJSONObject(stations.length() - 1).getString("name"));
        // A volume of 300 is refused with 400.
        assertEquals(400, call(control, "POST", "/v1/radio", new JSONObject().put("action", "volume").put("volume", 300)).getInt("status"));
    }

    @Test
    public void widgetsAndWidgetPages() throws Exception {
        assertTrue(ok(notify, "GET", "/v1/widgets/types", null).has("types"));
        // A text widget at the top left corner, two cells wide and one high, with id cpu; later
        // calls address it by that id.
        ok(control, "POST", "/v1/widgets/item", new JSONObject().put("id", "cpu").put("type", "text")
                .put("x", 0).put("y", 0).put("w", 2).put("h", 1).put("data", new JSONObject().put("text", "42%")));
        // Content needs notify, moving needs control.
        ok(notify, "PATCH", "/v1/widgets/item/cpu", new JSONObject().put("title", "CPU"));
        // One PATCH route checks the fields sent: a title change passes with notify, while a
        // position change (x) needs control and answers 403.
        assertEquals(403, call(notify, "PATCH", "/v1/widgets/item/cpu", new JSONObject().put("x", 4)).getInt("status"));
        JSONObject created = ok(control, "POST", "/v1/widget-pages", new JSONObject().put("id", "work").put("name", "Work"));
        // The new page's index, 2, is also what showing it by id returns and what
        // widgetPageCurrent holds afterwards.
        assertEquals(2, created.getInt("index"));
        JSONObject renamed = ok(control, "PATCH", "/v1/widget-pages/work", new JSONObject().put("name", "Office").put("rotate", true));
        assertEquals("Office", renamed.getString("name"));
        JSONArray listed = ok(notify, "GET", "/v1/widget-pages", null).getJSONArray("pages");
        // The renamed page is at list position 1 and carries the rotate flag set by the PATCH.
        assertTrue(listed.getJSONObject(1).getBoolean("rotate"));
        assertEquals(2, ok(control, "POST", "/v1/widget-pages/work/show", null).getInt("index"));
        // Showing a page stores its index in the configuration as widgetPageCurrent.
        assertEquals(2, TvSettings.readConfigJson(app).getInt("widgetPageCurrent"));
        ok(control, "DELETE", "/v1/widgets/item/cpu", null);
        // An unknown page id answers 404.
        assertEquals(404, call(control, "PATCH", "/v1/widget-pages/nothing", new JSONObject().put("name", "x")).getInt("status"));
    }

    @Test
    public void theHomeScreenTakesInTheWidgetsAndPageTilesItIsSent() throws Exception {
        // The home screen as Android starts it; its link server is the one set up here.
        service.ready = true;
        // No boot screen, so setup lands straight on the home content the assertions read.
        TvSettings.update(app, json -> json.put("bootScreen", "off"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        // The widget names page 1 and page 1 is then shown, so the grid below should hold exactly
        // this one widget.
        ok(control, "POST", "/v1/widgets/item", new JSONObject().put("id", "cpu").put("type", "text").put("page", 1)
                .put("x", 0).put("y", 0).put("w", 2).put("h", 1).put("data", new JSONObject().put("text", "42%")));
        ok(control, "POST", "/v1/widget-pages/1/show", null);
        ok(control, "PUT", "/v1/pages/build", new JSONObject().put("name", "Build").put("url", "http://192.168.1.20:8080/"));
        // The home screen applies what it is sent through the main looper; idling runs that before
        // the view checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, home.contentRows.widgetPage);
        assertTrue(home.contentRows.widgetGrid.isShown());
        assertEquals(1, home.contentRows.widgetGrid.getChildCount());
        boolean tile = false;
        // Scans the app row's labels for one starting with Build, the tile's name; the label may
        // carry more text after it.
        for (int i = 0; i < home.contentRows.appList.getItemCount(); i++) tile |= home.contentRows.appList.getLabelAt(i).startsWith("Build");
        assertTrue(tile);
        // The test built this screen itself, so it destroys it too.
        controller.destroy();
    }

    @Test
    public void homeAssistantWithoutABridgeSaysSo() throws Exception {
        // Without a Home Assistant bridge the status reports configured false and a run answers
        // 409. A notify token gets 403 instead, so the scope check decides before the bridge
        // check.
        assertFalse(ok(notify, "GET", "/v1/ha/status", null).getBoolean("configured"));
        JSONObject run = call(control, "POST", "/v1/ha/run", new JSONObject().put("entity_id", "scene.movie"));
        assertEquals(409, run.getInt("status"));
        assertEquals(403, call(notify, "POST", "/v1/ha/run", new JSONObject().put("entity_id", "scene.movie")).getInt("status"));
    }

    @Test
    public void nightShiftLogQueueAndEnd() throws Exception {
        // until is an epoch time in milliseconds, one hour (3,600,000 ms) from now.
        ok(control, "POST", "/v1/shift/start", new JSONObject().put("tasks", new JSONArray().put("tests").put("docs"))
                .put("until", System.currentTimeMillis() + 3600000L));
        ok(notify, "POST", "/v1/shift/log", new JSONObject().put("level", "ok").put("text", "tests pass"));
        JSONObject queued = ok(notify, "POST", "/v1/shift/queue", new JSONObject().put("title", "Merge the branch?"));
        assertNotNull(queued);
        // The counts reflect the one ok log entry and the one queued decision, which counts as
        // waiting.
        JSONObject counts = ok(notify, "GET", "/v1/shift", null).getJSONObject("counts");
        assertEquals(1, counts.getInt("ok"));
        assertEquals(1, counts.getInt("waiting"));
        ok(control, "POST", "/v1/shift/end", null);
    }

    @Test
    public void theOwnerAnswersAQueuedDecisionInTheShiftScreen() throws Exception {
        ok(control, "POST", "/v1/shift/start", new JSONObject().put("tasks", new JSONArray().put("release"))
                .put("until", System.currentTimeMillis() + 3600000L));
        ok(notify, "POST", "/v1/shift/queue", new JSONObject().put("title", "Tag v2?"));
        ShiftActivity screen = Robolectric.buildActivity(ShiftActivity.class).setup().get();
        // The queued decision's view is tagged q: plus its id; the first decision queued in this
        // shift has id q1. Clicking it opens a dialog whose positive button is pressed next.
        screen.getWindow().getDecorView().findViewWithTag("q:q1").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The approval made on screen shows up through the API as state approved.
        assertEquals("approved", ok(notify, "GET", "/v1/shift/queue/q1", null).getString("state"));
    }

    @Test
    public void aSceneTheOwnerSavesRunsByItsName() throws Exception {
        // Saving a scene asks the owner first: the route starts SceneActivity, which started()
        // picks up, and its dialog is confirmed below.
        String id = ok(control, "POST", "/v1/scene/save", new JSONObject().put("name", "night").put("steps",
                new JSONArray().put(new JSONObject().put("tool", "tv_notify").put("args", new JSONObject().put("text", "Good night")))))
                .getString("id");
        SceneActivity screen = Robolectric.buildActivity(SceneActivity.class, started()).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog hands the click on through the looper; the answer then runs on a thread of
        // its own, and the test waits for it to end.
        shadowOf(Looper.getMainLooper()).idle();
        HomeKeysEventsTest.join("scene");
        assertTrue(screen.isFinishing());
        // Once the owner agrees the scene is saved, and running it by name carries out its steps
        // at once, the first step reporting ok.
        assertEquals("saved", ok(control, "GET", "/v1/scene/" + id, null).getString("state"));
        assertTrue(ok(control, "POST", "/v1/scene/run", new JSONObject().put("name", "night"))
                .getJSONArray("results").getJSONObject(0).getBoolean("ok"));
    }

    @Test
    public void liveBoardSkillsBriefingAndDebates() throws Exception {
        // A live entry with a text and a progress of 40; the GET reply then carries the text.
        ok(notify, "POST", "/v1/live", new JSONObject().put("text", "compiling").put("progress", 40));
        assertTrue(ok(notify, "GET", "/v1/live", null).toString().contains("compiling"));

        assertTrue(ok(notify, "GET", "/v1/skills", null).has("installed"));
        // Removing a skill that is not installed answers 404.
        assertEquals(404, call(control, "DELETE", "/v1/skills/not-there", null).getInt("status"));

        ok(notify, "POST", "/v1/briefing", new JSONObject().put("sections",
                new JSONArray().put(new JSONObject().put("title", "Weather").put("lines", new JSONArray().put("Sunny, 21°")))));
        assertEquals("Weather", ok(notify, "GET", "/v1/briefing", null).getJSONArray("sections").getJSONObject(0).getString("title"));
        // Drains any intent already pending, so the started() after the show call returns the
        // screen that call opens.
        started();
        ok(control, "POST", "/v1/briefing/show", null);
        Intent briefing = started();
        assertEquals(LiveActivity.class.getName(), briefing.getComponent().getClassName());

        // Opening a debate also starts LiveActivity. The one entry posted to it is then the only
        // one listed.
        String id = ok(notify, "POST", "/v1/debate", new JSONObject().put("topic", "Tabs or spaces")).getJSONObject("debate").getString("id");
        assertEquals(LiveActivity.class.getName(), started().getComponent().getClassName());
        ok(notify, "POST", "/v1/debate/" + id, new JSONObject().put("text", "Tabs."));
        assertEquals(1, ok(notify, "GET", "/v1/debate/" + id, null).getJSONArray("entries").length());
    }

    @Test
    public void scenesAskTheOwnerAndTeletextAndGuideKeepTheirPages() throws Exception {
        // A run with inline steps is not carried out at once: it returns an id in state pending
        // and starts SceneActivity for the owner's answer.
        JSONObject asked = ok(control, "POST", "/v1/scene/run", new JSONObject().put("steps",
                new JSONArray().put(new JSONObject().put("tool", "tv_notify").put("args", new JSONObject().put("text", "Movie time")))));
        assertEquals("pending", ok(control, "GET", "/v1/scene/" + asked.getString("id"), null).getString("state"));
        assertEquals(SceneActivity.class.getName(), started().getComponent().getClassName());
        // A run by a name that no stored scene has answers 404.
        assertEquals(404, call(control, "POST", "/v1/scene/run", new JSONObject().put("name", "none")).getInt("status"));
        // A stored scene runs at once, each step as an MCP tools/call.
        TvSettings.update(app, json -> json.put("scenes", new JSONObject().put("night", new JSONObject().put("steps", new JSONArray()
                .put(new JSONObject().put("tool", "tv_notify").put("args", new JSONObject().put("text", "Good night")))
                .put(new JSONObject().put("tool", "tv_open").put("args", new JSONObject().put("target", "nowhere")))))));
        // One result per step, in order. The second step's unknown target fails only that step,
        // with an error naming bad_target, while the call itself still answers 200.
        JSONArray results = ok(control, "POST", "/v1/scene/run", new JSONObject().put("name", "night")).getJSONArray("results");
        assertTrue(results.getJSONObject(0).getBoolean("ok"));
        assertFalse(results.getJSONObject(1).getBoolean("ok"));
        assertTrue(results.getJSONObject(1).getString("error").contains("bad_target"));

        // Teletext page 101 is written with one green line; page 100 then mentions 101, which the
        // contains check relies on.
        ok(notify, "PUT", "/v1/teletext/101", new JSONObject().put("title", "BUILD")
                .put("lines", new JSONArray().put(new JSONObject().put("text", "all green").put("color", "green"))));
        assertEquals("BUILD", ok(notify, "GET", "/v1/teletext/101", null).getString("title"));
        assertTrue(ok(notify, "GET", "/v1/teletext/100", null).toString().contains("101"));
        ok(control, "DELETE", "/v1/teletext/101", null);

        ok(notify, "POST", "/v1/guide", new JSONObject().put("title", "Nightly build"));
        assertTrue(ok(notify, "GET", "/v1/guide", null).toString().contains("Nightly build"));
    }

    @Test
    public void mcpListsItsToolsAndRunsThemAsTheCaller() throws Exception {
        // MCP as JSON-RPC over /v1/mcp; initialize answers with the protocolVersion the client
        // sent.
        JSONObject init = ok(control, "POST", "/v1/mcp", new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", "initialize")
                .put("params", new JSONObject().put("protocolVersion", "2025-03-26")));
        assertEquals("2025-03-26", init.getJSONObject("result").getString("protocolVersion"));
        // The same handler answers on /mcp as well; tools/list reports twelve tools.
        JSONArray tools = ok(control, "POST", "/mcp", new JSONObject().put("jsonrpc", "2.0").put("id", 2).put("method", "tools/list"))
                .getJSONObject("result").getJSONArray("tools");
        assertEquals(12, tools.length());

        // Tools run with the caller's token: a notify token may publish teletext page 202, which
        // the REST route then reads back.
        JSONObject published = ok(notify, "POST", "/v1/mcp", tool(3, "tv_teletext_publish", new JSONObject().put("page", 202).put("title", "MCP")
                .put("lines", new JSONArray().put("hello")))).getJSONObject("result");
        assertFalse(published.toString(), published.getBoolean("isError"));
        assertEquals("MCP", ok(notify, "GET", "/v1/teletext/202", null).getString("title"));
        // A notify token cannot move widgets: the tool answers with an error result.
        JSONObject moved = ok(notify, "POST", "/v1/mcp", tool(4, "tv_widget_move", new JSONObject().put("id", "cpu").put("x", 1)))
                .getJSONObject("result");
        // A tool the scope forbids still answers 200 with a JSON-RPC result marked isError, not
        // with a JSON-RPC error.
        assertTrue(moved.getBoolean("isError"));
        // An unknown tool name is a JSON-RPC error with code -32602 rather than a tool result.
        assertEquals(-32602, ok(control, "POST", "/v1/mcp", tool(5, "tv_fly", new JSONObject())).getJSONObject("error").getInt("code"));
        JSONObject noted = ok(notify, "POST", "/v1/mcp", tool(6, "tv_notify", new JSONObject().put("title", "Build").put("text", "green")))
                .getJSONObject("result");
        assertFalse(noted.toString(), noted.getBoolean("isError"));
        // Navigation keys need the remote's accessibility service, which is off here.
        assertTrue(ok(control, "POST", "/v1/mcp", tool(7, "tv_send_key", new JSONObject().put("key", "down")))
                .getJSONObject("result").getJSONArray("content").getJSONObject(0).getString("text").contains("remote_off"));
        // Launching a package that is not installed comes back as an error result.
        assertTrue(ok(control, "POST", "/v1/mcp", tool(8, "tv_launch_app", new JSONObject().put("package", "com.example.none")))
                .getJSONObject("result").getBoolean("isError"));
    }

    /**
     * Wraps one tools/call request with the given id, tool name and arguments object.
     */
    JSONObject tool(int id, String name, JSONObject args) throws Exception {
        return new JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", "tools/call")
                .put("params", new JSONObject().put("name", name).put("arguments", args));
    }

    @Test
    public void castStartsTheCastScreensWhileCastingIsOn() throws Exception {
        JSONObject video = new JSONObject().put("id", "c1").put("kind", "video").put("url", "http://192.168.1.20/movie.mp4").put("title", "Movie");
        // Casting is refused with 403 until the cast setting's enabled flag is true.
        assertEquals(403, call(control, "POST", "/v1/cast", video).getInt("status"));
        TvSettings.update(app, json -> json.put("cast", new JSONObject().put("enabled", true)));

        ok(control, "POST", "/v1/cast", video);
        Intent player = started();
        assertEquals(CastPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player gets the cast URL in the cast.url extra.
        assertEquals("http://192.168.1.20/movie.mp4", player.getStringExtra("cast.url"));

        // PUT /v1/cast/file stores raw bytes in the cast cache and answers with the stored file's
        // name, which a later cast names by file instead of url.
        HttpResponse stored = send(control, "PUT", "/v1/cast/file", "a note".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, stored.status);
        String file = new JSONObject(new String(stored.body, StandardCharsets.UTF_8)).getString("file");
        assertTrue(new File(CastIntents.castCacheDir(app), file).isFile());
        ok(control, "POST", "/v1/cast", new JSONObject().put("id", "c2").put("kind", "image").put("file", file));
        Intent viewer = started();
        assertEquals(CastViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(file, viewer.getStringExtra("cast.file"));

        // A kind the server does not know answers 415, and an action it does not know answers 400.
        assertEquals(415, call(control, "POST", "/v1/cast", new JSONObject().put("id", "c3").put("kind", "hologram")).getInt("status"));
        assertEquals(400, call(control, "POST", "/v1/cast/control", new JSONObject().put("action", "rewind")).getInt("status"));
        // Pausing the cast c1 echoes the action back.
        assertEquals("pause", ok(control, "POST", "/v1/cast/control", new JSONObject().put("action", "pause").put("id", "c1")).getString("action"));
    }

    @Test
    public void castControlPausesAndSeeksTheCastOnShow() throws Exception {
        TvSettings.update(app, json -> json.put("cast", new JSONObject().put("enabled", true)));
        MediaFiles.install();
        File wav = MediaFiles.writeWav(new File(app.getCacheDir(), "tone.wav"), 60);
        // The WAV's bytes are uploaded as the cast file, so the player has a real audio file to
        // prepare.
        HttpResponse stored = send(control, "PUT", "/v1/cast/file", java.nio.file.Files.readAllBytes(wav.toPath()));
        String file = new JSONObject(new String(stored.body, StandardCharsets.UTF_8)).getString("file");
        ok(control, "POST", "/v1/cast", new JSONObject().put("id", "c7").put("kind", "audio").put("file", file));
        // The player screen is built from the intent the cast route started, so its player is the
        // one the control calls reach.
        CastPlayerActivity screen = Robolectric.buildActivity(CastPlayerActivity.class, started()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Playback is set to start once the screen is set up.
        assertTrue(screen.player.getPlayWhenReady());
        // Without an id the control goes to the cast on show.
        assertEquals("c7", ok(control, "POST", "/v1/cast/control", new JSONObject().put("action", "pause")).getString("id"));
        // position is in seconds here: 30 appears as 30000 ms in getCurrentPosition.
        ok(control, "POST", "/v1/cast/control", new JSONObject().put("action", "seek").put("position", 30));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.player.getPlayWhenReady());
        assertEquals(30000L, screen.player.getCurrentPosition());
    }
}
