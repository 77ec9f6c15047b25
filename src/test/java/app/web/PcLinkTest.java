package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;

import app.ui.CommandRunnable;
import app.ui.EventCallback;
import app.ui.LinkService;
import app.ui.SendTask;
import app.ui.TvSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dorravio.home.AgentActivity;
import com.dorravio.home.AskActivity;
import com.dorravio.home.CompanionChatActivity;
import com.dorravio.home.OfficeActivity;

import pc.StandInPc;

/**
 * The paired-PC link end to end: the TV's server on 127.0.0.1:47800 and the stand-in PC
 * (stubs/pc) pairing, holding the session and exchanging events.
 */
@RunWith(RobolectricTestRunner.class)
public class PcLinkTest {
    /**
     * The Robolectric application; its files dir holds link.json and the config the assertions
     * read back.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every event the listener gets, in arrival order, as a pair {type, data}; heard(type) drains
     * it.
     */
    final LinkedBlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();
    /**
     * Registered in startTheLink and removed in stopTheLink, so a test only hears events from its
     * own server.
     */
    final EventCallback listener = (type, data) -> heard.add(new Object[] {type, data});
    /**
     * A new client for each test, built only after the server is listening, because it needs the
     * server's port.
     */
    StandInPc pc;

    @Before
    public void startTheLink() throws Exception {
        // The service and its server as BackgroundTask 1 sets them up (without its network and
        // screen callbacks): files/link.json, a new TV id, the listener, listening.
        LinkService service = new LinkService(app);
        // Set before the server starts so the static LinkService calls the tests make
        // (generatePairCode, getAgents, sendLocation) reach this service.
        LinkService.instance = service;
        // An empty store with no paired PCs, so each test begins unpaired.
        PairingStore store = new PairingStore();
        store.pcs = new java.util.LinkedHashMap();
        store.file = new File(app.getFilesDir(), "link.json");
        store.tvId = CryptoUtil.toHex(CryptoUtil.randomBytes(16));
        // Saved before the server starts, so link.json already exists when a test reads it back
        // after pairing or forgetting.
        store.save();
        service.server = new TextUtil(service, store);
        service.server.listener = new app.ui.BackgroundTask(service, 2);
        // Started only after its store and listener are set; isRunning then confirms the socket is
        // up before any client connects.
        service.server.start();
        assertTrue("the link server listens", service.isRunning());
        LinkService.addListener(listener);
        // The temp file is deleted right away, so the client gets a unique path with no file at
        // it.
        File state = File.createTempFile("standin", ".json");
        state.delete();
        pc = new StandInPc("127.0.0.1:" + service.server.getPort(), state);
        pc.printing = false;
    }

    @After
    public void stopTheLink() {
        // pc is null if startTheLink failed before building it, so the check keeps teardown from
        // throwing.
        if (pc != null) pc.close();
        LinkService.removeListener(listener);
        // Stopping the server and clearing instance leaves no static state for the next test,
        // which builds its own service.
        if (LinkService.instance != null && LinkService.instance.server != null) LinkService.instance.server.stop();
        LinkService.instance = null;
    }

    /**
     * Real sleep lets the server and client threads make progress; idleFor then moves the paused
     * main looper's clock by the same span, so main-thread tasks posted or delayed in that time
     * run.
     */
    void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next event the TV's screens hear of this type. */
    JSONObject heard(String type) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] event = heard.poll(50, TimeUnit.MILLISECONDS);
            if (event != null && type.equals(event[0])) return (JSONObject) event[1];
        }
        return null;
    }

    /**
     * Pairs using a freshly generated code and fails the test at once, printing the reply, if the
     * reply carries no id.
     */
    JSONObject paired() throws Exception {
        String code = LinkService.generatePairCode();
        JSONObject result = pc.pair(code, "Desk PC", "omarchy");
        assertTrue(result.toString(), result.has("id"));
        return result;
    }

    @Test
    public void pairsWithTheShownCodeRefusesAWrongOneAndForgets() throws Exception {
        String code = LinkService.generatePairCode();
        // Generating a code puts the service into pairing mode.
        assertTrue(LinkService.pairActive);
        // One more than the shown code, wrapped to six digits, so it can never equal the shown
        // code: 123456 gives "123457", and 999999 gives 1000000 % 1000000 = 0, printed as
        // "000000".
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
        JSONObject refused = pc.pair(wrong, "Desk PC", null);
        // A wrong code is refused with 403 and bad_code, and no agent is added.
        assertEquals(403, refused.getInt("status"));
        assertEquals("bad_code", refused.getString("error"));
        assertTrue(LinkService.getAgents().isEmpty());

        JSONObject ok = pc.pair(code, "Desk PC", "omarchy");
        String id = ok.getString("id");
        // Pairing with the right code raises a pcs event naming the new PC, and its user becomes
        // the agent's user.
        assertEquals("Desk PC", heard("pcs").getString("paired"));
        assertEquals(1, LinkService.getAgents().size());
        assertEquals("omarchy", LinkService.getAgents().get(0).user);
        // Kept in files/link.json, which the next start loads.
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "link.json").toPath()), StandardCharsets.UTF_8));
        // The PC is stored under the id returned to it.
        assertEquals("Desk PC", stored.getJSONObject("pcs").getJSONObject(id).getString("name"));
        // The code is used up.
        assertEquals(403, pc.pair(code, "Other PC", null).getInt("status"));

        // "Forget" in the Remote menu.
        new CommandRunnable(LinkService.instance, id, 3).run();
        // Forgetting removes the PC both from the live agent list and, after re-reading the file,
        // from link.json.
        assertTrue(LinkService.getAgents().isEmpty());
        stored = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "link.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(!stored.getJSONObject("pcs").has(id));
    }

    @Test
    public void theSessionCarriesTheTvStateAndAppliesThePcs() throws Exception {
        // The session is opened only after pairing; on connect the TV sends status, apps and
        // settings, and its own screens hear a clients event.
        paired();
        pc.connect();
        assertNotNull(pc.await("status", 5000));
        assertNotNull(pc.await("apps", 5000));
        assertNotNull(pc.await("settings", 5000));
        assertNotNull(heard("clients"));
        assertTrue(LinkService.isPcConnected());

        // The asserts that follow show that the demo state drives agent activity, config and
        // banner events on the TV, and that its theme and link sections are written into the TV
        // config.
        pc.sendDemoState();
        assertNotNull(heard("agent_activity"));
        assertEquals("Claude", StatusSnapshot.fromJson(LinkService.getAgentState()).agents.get(0).agentName);
        assertNotNull(heard("config"));
        assertNotNull(heard("banners"));
        JSONObject config = TvSettings.readConfigJson(app);
        assertEquals("#7aa2f7", config.getJSONObject("theme").getString("accent"));
        assertEquals("omarchy-link", config.getJSONObject("theme").getString("source"));
        assertEquals("build", config.getJSONObject("link").getJSONArray("panes").getJSONObject(0).getString("id"));
        // Two agents in the link config, as sent in the demo state.
        assertEquals(2, config.getJSONObject("link").getJSONObject("agents").getJSONArray("agents").length());

        // The TV's wallpaper, named in the shared theme, for the PC.
        assertEquals(200, pc.http("GET", "/v1/theme/wallpaper", new byte[0], true).getInt("status"));
        // A signed request reaches the token API as a local caller; an unsigned one does not.
        assertEquals(200, pc.http("GET", "/v1/config", new byte[0], true).getInt("status"));
        // A different 32-byte key makes the signature stop matching, so the same request that got
        // 200 now gets 401. The paired key is put back afterwards.
        byte[] key = pc.key;
        pc.key = new byte[32];
        assertEquals(401, pc.http("GET", "/v1/config", new byte[0], true).getInt("status"));
        pc.key = key;
    }

    @Test
    public void remoteCommandsActOnTheTv() throws Exception {
        paired();
        pc.connect();
        assertNotNull(pc.await("settings", 5000));

        // Each of these waits polls up to 100 times for 20 ms, about 2 s in all, for the activity
        // started from the command.
        pc.send("open", new JSONObject().put("target", "radiomarchy"));
        Intent opened = null;
        for (int i = 0; i < 100 && opened == null; i++) {
            idle(20);
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("com.dorravio.home.RadioActivity", opened.getComponent().getClassName());

        // The package manager under Robolectric knows no installed apps, so a leanback launcher
        // entry and its activity are registered for the package the launch command names.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage("org.example.tvapp");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.tvapp";
        info.activityInfo.name = "org.example.tvapp.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.example.tvapp", "org.example.tvapp.Main"));
        pc.send("launch", new JSONObject().put("package", "org.example.tvapp"));
        opened = null;
        for (int i = 0; i < 100 && opened == null; i++) {
            idle(20);
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("org.example.tvapp", opened.getComponent().getPackageName());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 leaves room to go down, so volume_down must give 5 - 1 = 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        pc.send("key", new JSONObject().put("key", "volume_down"));
        for (int i = 0; i < 100 && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == before; i++) idle(20);
        assertEquals(before - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // mpv on the PC hands a video over: it plays here from its position and Cinemarchy keeps it.
        pc.send("handoff", new JSONObject().put("title", "Film").put("url", "http://192.168.1.5/film.mkv").put("position", 61.0));
        // The handoff starts the cast player with the URL and the 61 s position as extras, and the
        // TV config records its direction.
        opened = null;
        for (int i = 0; i < 100 && opened == null; i++) {
            idle(20);
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("com.dorravio.home.CastPlayerActivity", opened.getComponent().getClassName());
        assertEquals("http://192.168.1.5/film.mkv", opened.getStringExtra("cast.url"));
        assertEquals(61.0, opened.getDoubleExtra("cast.position", 0), 0.001);
        assertEquals("pc_to_tv", TvSettings.readConfigJson(app).getJSONObject("cinemarchy").getJSONObject("lastHandoff").getString("direction"));

        // An unknown key name is reported back to the PC as a command_error with bad_key.
        pc.send("key", new JSONObject().put("key", "no_such_key"));
        assertEquals("bad_key", pc.await("command_error", 5000).getString("error"));
    }

    @Test
    public void theTvsRequestsReachThePcAndItsAnswersComeBack() throws Exception {
        paired();
        pc.connect();
        assertNotNull(pc.await("settings", 5000));

        // Cinemarchy's PC browser asks for a folder.
        pc.media = java.nio.file.Files.createTempDirectory("media").toFile();
        new File(pc.media, "Videos/Films").mkdirs();
        LinkService.sendSpoken(-1.0, "media_list", "Videos");
        // The listing comes back to the TV's screens as a media_list event for the path that was
        // asked for.
        JSONObject listing = heard("media_list");
        assertEquals("Videos", listing.getString("path"));
        assertEquals("Films", listing.getJSONArray("dirs").getJSONObject(0).getString("name"));

        // H in the player hands over to mpv on the PC.
        LinkService.sendAgentSpeech(42.5, "Film", "http://192.168.1.5/film.mkv");
        // The PC receives a handoff carrying the title and the 42.5 s position passed to
        // sendAgentSpeech.
        JSONObject handoff = pc.await("handoff", 5000);
        assertEquals("Film", handoff.getString("title"));
        assertEquals(42.5, handoff.getDouble("position"), 0.001);

        // A prompt typed in AgentActivity.
        LinkService.executor.execute(new SendTask(LinkService.instance, "r1", "claude-1", "run the tests"));
        // A running state is heard before the answer, and the answer keeps the request id r1 and
        // echoes the prompt.
        assertEquals("running", heard("agent_ask_state").getString("state"));
        JSONObject answer = heard("agent_answer");
        assertEquals("r1", answer.getString("id"));
        assertTrue(answer.getString("text").contains("run the tests"));

        // The cast player's state goes to the PC that cast.
        LinkService.sendLocation("c1", "playing", 3.0, 60.0, null);
        // The cast state for c1 is sent on to the PC.
        assertEquals("playing", pc.await("cast_state", 5000).getString("state"));
    }

    /** On the screen: AgentActivity lists the PC's agents, and a prompt typed there gets the PC's answer. */
    @Test
    public void agentActivityShowsThePcsAgentsAndItsAnswer() throws Exception {
        paired();
        pc.connect();
        assertNotNull(pc.await("settings", 5000));
        // One agent whose status is done and that accepts prompts; the TV hears agent_activity
        // before the screen is built, so the screen reads an existing list.
        pc.send("agents", new JSONObject().put("enabled", true).put("agents", new JSONArray()
                .put(new JSONObject().put("id", "claude-1").put("agentName", "Claude").put("status", "done").put("canAsk", true))));
        assertNotNull(heard("agent_activity"));
        AgentActivity screen = Robolectric.buildActivity(AgentActivity.class,
                new Intent(app, AgentActivity.class).putExtra("agent", "claude-1")).setup().get();
        // The transcript names the agent given in the agent extra.
        assertTrue(screen.transcriptView.getText().toString().contains("Claude"));

        screen.inputField.setText("run the tests");
        screen.sendButton.performClick();
        // Clicking send sends an agent_ask for that agent to the PC, and the answer then appears
        // in the transcript within about 2 s.
        assertEquals("claude-1", pc.await("agent_ask", 5000).getString("agent"));
        for (int i = 0; i < 100 && !screen.transcriptView.getText().toString().contains("got: run the tests"); i++) idle(20);
        assertTrue(screen.transcriptView.getText().toString(), screen.transcriptView.getText().toString().contains("got: run the tests"));
    }

    /** An agent whose last run ended in error takes a new prompt, and a failed dictation shows its hint. */
    @Test
    public void agentActivityTakesAPromptAfterAnErrorAndShowsTheVoiceHint() throws Exception {
        paired();
        pc.connect();
        assertNotNull(pc.await("settings", 5000));
        // The same agent, but with status error.
        pc.send("agents", new JSONObject().put("enabled", true).put("agents", new JSONArray()
                .put(new JSONObject().put("id", "claude-1").put("agentName", "Claude").put("status", "error").put("canAsk", true))));
        assertNotNull(heard("agent_activity"));
        AgentActivity screen = Robolectric.buildActivity(AgentActivity.class,
                new Intent(app, AgentActivity.class).putExtra("agent", "claude-1")).setup().get();
        // The input stays enabled even though the last run failed.
        assertTrue(screen.inputField.isEnabled());
        screen.onMicPressed();
        // A successful result with request code 47 and an intent carrying no results puts the
        // retry hint in the input field.
        screen.onActivityResult(47, android.app.Activity.RESULT_OK, new Intent());
        assertEquals("I didn't catch that. Try again or type.", String.valueOf(screen.inputField.getHint()));
    }

    /** The office hires a bot on the PC (kept in its state file) and a question to the PC's Claude gets its answer. */
    @Test
    public void officeHiresABotAndAsksThroughThePc() throws Exception {
        paired();
        pc.connect();
        assertNotNull(pc.await("settings", 5000));
        // A config with one AI provider is written and the office prefs enabled before the
        // activity starts, since OfficeActivity finishes unless enabled.
        File config = TvSettings.configFile(app);
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), "{\"link\":{\"aiProviders\":[{\"id\":\"claude\",\"name\":\"Claude\",\"provider\":\"claude\"}]}}".getBytes("UTF-8"));
        OfficeActivity.getPrefs(app).edit().putBoolean("enabled", true).commit();
        OfficeActivity office = Robolectric.buildActivity(OfficeActivity.class, new Intent(app, OfficeActivity.class)).setup().get();

        // The submitted text is sent only after the secondary action is clicked; the PC then gets
        // an office_hire for the configured provider.
        office.submit("hire a claude bot named Ada");
        office.secondaryAction.performClick();
        assertEquals("claude", pc.await("office_hire", 5000).getString("provider"));
        // Waits up to about 2 s for the title to count the new bot, then checks that the office's
        // state file kept its name.
        for (int i = 0; i < 100 && !office.titleView.getText().toString().contains("1 bot"); i++) idle(20);
        assertTrue(new String(Files.readAllBytes(OfficeActivity.getStateFile(app).toPath()), StandardCharsets.UTF_8).contains("\"name\":\"Ada\""));

        // After switching provider, a question goes to the PC as an ask, and its answer fills the
        // status view.
        office.switchProvider();
        office.submit("what is new");
        assertEquals("claude", pc.await("ask", 5000).getString("provider"));
        for (int i = 0; i < 100 && !office.statusView.getText().toString().contains("what is new"); i++) idle(20);
        assertEquals("stand-in PC answers: what is new", office.statusView.getText().toString());
    }

    /** A command sent while the last answer is still being typed out comes after that whole answer. */
    @Test
    public void askPutsACommandSentDuringTheTypingAfterTheAnswer() throws Exception {
        paired();
        pc.connect();
        assertNotNull(pc.await("settings", 5000));
        // Opening with cmd=status sends that command to the PC at once.
        AskActivity ask = Robolectric.buildActivity(AskActivity.class, new Intent(app, AskActivity.class).putExtra("cmd", "status")).setup().get();
        // The clock stands still, so the answer is typed out no further than its first characters.
        for (int i = 0; i < 250 && ask.pendingRequestId != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Submitting during the typing must still show the full answer line before the new prompt
        // line.
        ask.inputField.setText("help");
        ask.submit();
        assertTrue(ask.outputView.getText().toString(), ask.outputView.getText().toString()
                .contains("pc › stand-in PC answers: status\nyou › help\n"));
    }

    /** Ask and the companion chat each show the PC's answer to a question. */
    @Test
    public void askAndTheCompanionChatShowThePcsAnswers() throws Exception {
        paired();
        pc.connect();
        assertNotNull(pc.await("settings", 5000));
        AskActivity ask = Robolectric.buildActivity(AskActivity.class, new Intent(app, AskActivity.class).putExtra("cmd", "status")).setup().get();
        // The status answer appears in the output within about 2 s.
        for (int i = 0; i < 100 && !ask.outputView.getText().toString().contains("pc › stand-in PC answers: status"); i++) idle(20);
        assertTrue(ask.outputView.getText().toString(), ask.outputView.getText().toString().contains("pc › stand-in PC answers: status"));

        CompanionChatActivity chat = Robolectric.buildActivity(CompanionChatActivity.class, new Intent(app, CompanionChatActivity.class)).setup().get();
        chat.sendQuestion("how are you");
        String last = "";
        for (int i = 0; i < 100 && !last.contains("got: how are you"); i++) {
            idle(20);
            // The newest chat line is the container's last child, read on every pass until it
            // holds the answer.
            last = ((android.widget.TextView) chat.chatContainer.getChildAt(chat.chatContainer.getChildCount() - 1)).getText().toString();
        }
        assertEquals("Grok Bot: stand-in companion got: how are you", last);
    }
}
