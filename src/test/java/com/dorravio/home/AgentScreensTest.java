package com.dorravio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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
 * The agent screens, each started the way its callers start it (the extras they send). The screens
 * are named, not linked: while a screen is still left out of the build its test is skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentScreensTest {

    static Class<? extends Activity> screen(String name) {
        try {
            return Class.forName("com.dorravio.home." + name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            assumeTrue(name + " is not in the build yet", false);
            return null;
        }
    }

    static Intent intent(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(app, screen(name));
    }

    static Activity start(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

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
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void agentActivityShowsTheAgentsWithoutAPc() {
        Activity a = start(intent("AgentActivity").putExtra("agent", "a1"));
        assertFalse(a.isFinishing());
        assertTrue(window(a).contains(a.getString(R.string.agent_none)));
    }

    @Test
    public void agentPageActivityClosesOnBack() {
        Activity a = start(intent("AgentPageActivity").putExtra("urls", new String[] {"http://192.168.1.20/"}));
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void agentQuestionActivityHidesAffirmativeChoicesForRisk() {
        Activity a = start(intent("AgentQuestionActivity").putExtra("id", "0123456789abcdef")
                .putExtra("from", "claude").putExtra("q", "Delete the branch?")
                .putExtra("choices", new String[] {"Yes", "No"}).putExtra("risk", "deletes data")
                .putExtra("deadline", System.currentTimeMillis() + 60_000));
        String shown = window(a);
        assertTrue(shown.contains("Delete the branch?"));
        assertFalse(shown.contains("Yes\n"));
        assertNotNull(a.getCurrentFocus());
    }

    @Test
    public void agentQuestionActivityClosesAfterItsDeadline() {
        Activity a = start(intent("AgentQuestionActivity").putExtra("id", "0123456789abcdef")
                .putExtra("from", "claude").putExtra("q", "Proceed?")
                .putExtra("choices", new String[] {"Yes", "No"}).putExtra("deadline", 1L));
        assertTrue(a.isFinishing());
    }

    @Test
    public void skillsActivityListsTheSkills() {
        Activity a = start(intent("SkillsActivity"));
        assertTrue(window(a).contains(a.getString(R.string.skills_title)));
    }

    @Test
    public void shiftActivityShowsNoShift() {
        Activity a = start(intent("ShiftActivity"));
        assertTrue(window(a).contains(a.getString(R.string.shift_none)));
    }

    @Test
    public void officeActivityOpensOnlyWhenEnabled() {
        Activity closed = start(intent("OfficeActivity"));
        assertTrue(closed.isFinishing());
        RuntimeEnvironment.getApplication().getSharedPreferences("office", 0).edit().putBoolean("enabled", true).commit();
        Activity open = start(intent("OfficeActivity"));
        assertFalse(open.isFinishing());
    }

    @Test
    public void teletextActivityClosesOnTheTeletextKey() {
        Activity a = start(intent("TeletextActivity").putExtra("page", 100));
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_TV_TELETEXT);
        assertTrue(a.isFinishing());
    }

    @Test
    public void sceneActivityAsksAboutTheSteps() {
        Activity a = start(intent("SceneActivity").putExtra("id", "s0123abcd").putExtra("from", "claude")
                .putExtra("name", "movie night").putExtra("steps", "[{\"tool\":\"tv_open\",\"args\":{\"target\":\"home\"}}]"));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Activity bad = start(intent("SceneActivity").putExtra("id", "s0123abcd").putExtra("steps", "not json"));
        assertTrue(bad.isFinishing());
    }

    @Test
    public void askActivityRunsACommandWithoutAPc() {
        Activity a = start(intent("AskActivity").putExtra("cmd", "status"));
        assertFalse(a.isFinishing());
        assertTrue(window(a).contains(a.getString(R.string.ask_send_failed)));
    }

    @Test
    public void guideActivityOpens() {
        Activity a = start(intent("GuideActivity"));
        assertFalse(a.isFinishing());
        assertTrue(window(a).contains("> guide"));
    }

    @Test
    public void grokbotDirectActivityAsksForItsSetup() {
        Activity a = start(intent("GrokbotDirectActivity").putExtra("q", "Hi!"));
        assertTrue(window(a).contains("not set up"));
    }

    @Test
    public void companionChatActivityReportsNoPc() {
        Activity a = start(intent("CompanionChatActivity"));
        assertFalse(a.isFinishing());
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("grokbot_companion", 0).getInt("unread:Grok Bot", 0));
    }
}
