package app.ui;

import android.webkit.JavascriptInterface;

import com.dorravio.home.YoutubeEmbedActivity;

/**
 * JavaScript bridge for the embed page: posts its ready and error callbacks to
 * the activity's handler.
 */
public final class YoutubeEmbedBridge {
    public final YoutubeEmbedActivity activity;

    public YoutubeEmbedBridge(YoutubeEmbedActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void ready(int generation) {
        // Bridge methods run off the main thread, so work is posted to the handler; generation is
        // passed along unchanged.
        activity.handler.post(new PlaybackStatusUpdater(this, generation, 0));
    }

    @JavascriptInterface
    public void error(int generation) {
        activity.handler.post(new PlaybackStatusUpdater(this, generation, 1));
    }
}
