/*
 * Builds the embed activity with a video id and title, then plays the page's side of the bridge.
 * The JavaScript interface registered as OTV is called by reflection with ready and error, and the
 * main looper is idled after each call so the UI work they post can run. texts and activityClass
 * come from CastPlayerActivityTest, and webView finds the page in the decor view.
 */
package com.dorravio.home;

import static com.dorravio.home.CastPlayerActivityTest.activityClass;
import static com.dorravio.home.CastPlayerActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The YouTube embed: its page and side buttons, and the page's OTV.ready / OTV.error calls. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeEmbedActivityTest {
    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void readyShowsPlayingAndAnErrorOpensTheApp() throws Exception {
        Class<? extends Activity> embed = activityClass("com.dorravio.home.YoutubeEmbedActivity");
        Activity a = Robolectric.buildActivity(embed, new Intent(app, embed).putExtra("yt_id", "dQw4w9WgXcQ")
                .putExtra("yt_title", "Song")).setup().get();
        assertTrue(texts(a).contains("2  25 %"));
        WebView web = webView(a.getWindow().getDecorView());
        // The id is written into the player page passed to loadDataWithBaseURL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("videoId:'dQw4w9WgXcQ'"));
        Object bridge = shadowOf(web).getJavascriptInterface("OTV");
        // ready(125) reports the length in seconds, and 125 s is shown as 2:05.
        bridge.getClass().getMethod("ready", int.class).invoke(bridge, 125);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(a).toString(), texts(a).contains("Playing · 2:05"));
        // error(150) finishes the embed and opens the watch URL for the same id instead.
        bridge.getClass().getMethod("error", int.class).invoke(bridge, 150);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", next.getDataString());
    }

    /**
     * Searches depth-first and returns the first WebView, or null when the tree has none.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
