/*
 * Starts screens under Robolectric with the extras their callers pass, and checks what each window
 * shows or whether the screen finishes at once. Helpers build the intent, start the activity by
 * the class named in it, flatten every TextView in the window into newline-separated text, and
 * send a key as a down then an up event. Most tests run without a linked PC. The last one points
 * GrokbotDirectActivity and OfficeActivity at a local HTTPS GrokBotServer and swaps in a socket
 * factory that trusts its keystore.
 */
package com.dorravio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The agent screens, each started the way its callers start it (the extras they send).
 */
@RunWith(RobolectricTestRunner.class)
public class AgentScreensTest {

    static Intent intent(Class<? extends Activity> screen) {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(app, screen);
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            // The class is recovered from the intent's component, so callers pass only an intent;
            // a class that cannot be found fails the test as an AssertionError.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first, every TextView's text followed by a newline. The newline lets a check such as
     * "Yes\n" match only a text that ends in Yes, not one that goes on past it.
     */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    static String window(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    static void key(Activity activity, int code) {
        // A full press, down then up, as a remote would send it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void agentActivityShowsTheAgentsWithoutAPc() {
        Activity a = start(intent(AgentActivity.class).putExtra("agent", "a1"));
        assertFalse(a.isFinishing());
        // With no PC linked, the screen stays open and shows the agent_none text.
        assertTrue(window(a).contains(a.getString(R.string.agent_none)));
    }

    @Test
    public void agentPageActivityClosesOnBack() {
        Activity a = start(intent(AgentPageActivity.class).putExtra("urls", new String[] {"http://192.168.1.20/"}));
        assertFalse(a.isFinishing());
        // Back finishes the page screen.
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void agentQuestionActivityHidesAffirmativeChoicesForRisk() {
        Activity a = start(intent(AgentQuestionActivity.class).putExtra("id", "0123456789abcdef")
                .putExtra("from", "claude").putExtra("q", "Delete the branch?")
                .putExtra("choices", new String[] {"Yes", "No"}).putExtra("risk", "deletes data")
                .putExtra("deadline", System.currentTimeMillis() + 60_000));
        // With a risk given, no shown text ends in Yes, and something in the window holds focus.
        String shown = window(a);
        assertTrue(shown.contains("Delete the branch?"));
        assertFalse(shown.contains("Yes\n"));
        assertNotNull(a.getWindow().getCurrentFocus());
    }

    @Test
    public void agentQuestionActivityClosesAfterItsDeadline() {
        // A deadline of 1 ms after the epoch is long past, so the screen finishes during setup.
        Activity a = start(intent(AgentQuestionActivity.class).putExtra("id", "0123456789abcdef")
                .putExtra("from", "claude").putExtra("q", "Proceed?")
                .putExtra("choices", new String[] {"Yes", "No"}).putExtra("deadline", 1L));
        assertTrue(a.isFinishing());
    }

    @Test
    public void skillsActivityListsEnablesAndRemovesTheCatalogSkill() throws Exception {
        SkillsActivity a = (SkillsActivity) start(intent(SkillsActivity.class));
        // The catalog row is listed unenabled, with its name, author and version.
        assertTrue(window(a).contains("\uff0b Radio card  \u00b7 Dorravio \u00b7 v1.0"));
        // OK on the row: the scope dialog; its positive button enables the skill, which brings its widget on its page.
        a.skillsContainer.getChildAt(2).performClick();
        // Clicking the row opens a scope dialog that mentions widgets.
        android.app.AlertDialog scope = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(scope.getWindow().getDecorView()).contains(a.getString(R.string.skill_scope_widgets)));
        // The enable button takes clicks 1.5 s after the dialog shows.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        assertTrue(scope.getButton(android.app.AlertDialog.BUTTON_POSITIVE).isEnabled());
        scope.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Enabling adds the skill to the config and puts its widget first in the widget list.
        org.json.JSONObject config = app.ui.TvSettings.readConfigJson(a);
        assertTrue(config.getJSONObject("skills").has("radio-card"));
        assertEquals("s.radio-card.player", config.getJSONArray("widgets").getJSONObject(0).getString("id"));
        assertTrue(window(a).contains("\u2713 Radio card"));
        // OK on the enabled row asks before removing it, with its widget.
        a.skillsContainer.getChildAt(2).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the removal drops both the skill and its widget from the config.
        shadowOf(Looper.getMainLooper()).idle();
        config = app.ui.TvSettings.readConfigJson(a);
        assertFalse(config.getJSONObject("skills").has("radio-card"));
        assertEquals(0, config.getJSONArray("widgets").length());
    }

    @Test
    public void shiftActivityShowsNoShift() {
        Activity a = start(intent(ShiftActivity.class));
        assertTrue(window(a).contains(a.getString(R.string.shift_none)));
    }

    @Test
    public void officeActivityOpensOnlyWhenEnabled() {
        // Without the enabled flag in the office prefs, the screen finishes at once; after it is
        // set, a new start stays open.
        Activity closed = start(intent(OfficeActivity.class));
        assertTrue(closed.isFinishing());
        RuntimeEnvironment.getApplication().getSharedPreferences("office", 0).edit().putBoolean("enabled", true).commit();
        Activity open = start(intent(OfficeActivity.class));
        assertFalse(open.isFinishing());
    }

    @Test
    public void teletextActivityShowsAPageFromConfigAndClosesOnTheTeletextKey() throws Exception {
        java.io.File config = app.ui.TvSettings.configFile(RuntimeEnvironment.getApplication());
        config.getParentFile().mkdirs();
        // Page 101 is a JSON key in the config, while the intent passes it as an int.
        java.nio.file.Files.write(config.toPath(), ("{\"teletext\":{\"101\":{\"title\":\"Build\",\"by\":\"claude\","
                + "\"lines\":[{\"text\":\"All green\",\"color\":\"green\"}]}}}").getBytes("UTF-8"));
        Activity a = start(intent(TeletextActivity.class).putExtra("page", 101));
        assertTrue(window(a).contains("All green"));
        // The teletext key closes the page.
        key(a, KeyEvent.KEYCODE_TV_TELETEXT);
        assertTrue(a.isFinishing());
    }

    @Test
    public void sceneActivityAsksAboutTheSteps() {
        Activity a = start(intent(SceneActivity.class).putExtra("id", "s0123abcd").putExtra("from", "claude")
                .putExtra("name", "movie night").putExtra("steps", "[{\"tool\":\"tv_open\",\"args\":{\"target\":\"home\"}}]"));
        // Valid steps open a confirmation dialog; steps that are not JSON make the screen finish.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Activity bad = start(intent(SceneActivity.class).putExtra("id", "s0123abcd").putExtra("steps", "not json"));
        assertTrue(bad.isFinishing());
    }

    @Test
    public void askActivityRunsACommandWithoutAPc() {
        Activity a = start(intent(AskActivity.class).putExtra("cmd", "status"));
        assertFalse(a.isFinishing());
        // With no PC linked, the command fails and the screen shows ask_send_failed.
        assertTrue(window(a).contains(a.getString(R.string.ask_send_failed)));
    }

    @Test
    public void guideActivityOpens() {
        Activity a = start(intent(GuideActivity.class));
        assertFalse(a.isFinishing());
        assertTrue(window(a).contains("> guide"));
    }

    @Test
    public void grokbotDirectActivityAsksForItsSetup() {
        Activity a = start(intent(GrokbotDirectActivity.class).putExtra("q", "Hi!"));
        // With no webhook settings saved, the screen says it is not set up.
        assertTrue(window(a).contains("not set up"));
    }

    @Test
    public void companionChatActivityReportsNoPc() {
        Activity a = start(intent(CompanionChatActivity.class));
        assertFalse(a.isFinishing());
        // Opening the chat with no PC linked leaves the unread count for the bot at 0.
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("grokbot_companion", 0).getInt("unread:Grok Bot", 0));
    }

    /** Grok Bot direct and the office's Grok Bot each show the answer that the webhook's routine sends to the reply server. */
    @Test
    public void grokbotDirectAndTheOfficeShowTheWebhooksAnswer() throws Exception {
        java.io.File keystore = java.io.File.createTempFile("grok", ".p12");
        // Deleted so that only a path is passed to GrokBotServer, which is built on port 0 and
        // whose real port is read back from its address.
        keystore.delete();
        standin.GrokBotServer grok = new standin.GrokBotServer(0, "standin-key", keystore);
        grok.server.start();
        java.security.KeyStore trusted = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(keystore)) {
            trusted.load(in, "standin".toCharArray());
        }
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        // The previous default factory is kept and restored in finally, so later tests in the same
        // JVM use it again.
        javax.net.ssl.SSLSocketFactory before = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            String base = "https://127.0.0.1:" + grok.server.getAddress().getPort() + "/";
            // The webhook URL, key and reply-server base are all set on the local server.
            GrokbotDirectActivity.prefs(RuntimeEnvironment.getApplication()).edit().putString("url", base + "hook")
                    .putString("key", "standin-key").putString("server", base).commit();
            GrokbotDirectActivity direct = (GrokbotDirectActivity) start(intent(GrokbotDirectActivity.class).putExtra("q", "Hi!"));
            // Waits up to 200 x 50 ms = 10 s for the request to clear, idling the main looper each
            // pass so the reply is shown.
            for (int i = 0; i < 200 && direct.pendingRequestId != null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(window(direct), window(direct).contains("Grok Bot: stand-in Grok Bot got: Hi!"));

            // The office must be enabled to stay open; its status view then shows the answer from
            // the same server.
            RuntimeEnvironment.getApplication().getSharedPreferences("office", 0).edit().putBoolean("enabled", true).commit();
            OfficeActivity office = (OfficeActivity) start(intent(OfficeActivity.class));
            office.submit("what is new");
            for (int i = 0; i < 200 && office.activeAskId != null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("stand-in Grok Bot got: what is new", office.statusView.getText().toString());
        } finally {
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(before);
            // The server is stopped with no delay.
            grok.server.stop(0);
        }
    }
}
