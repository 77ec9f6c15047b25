/*
 * Loads the radio track list and story list, either from the network (mode 0) or from the cache
 * files (any other mode), and hands both lists to a RadioRefreshTask on the UI thread. In network
 * mode each downloaded text is written to its cache file only when it parsed to a non-empty list,
 * so a failed or empty download never overwrites a good cache. A failed fetch passes null on. In
 * cache mode a missing file gives an empty list instead of null, and the result is delivered with
 * runOnUiThread rather than through the activity's handler.
 */
package app.ui;

import com.dorravio.home.RadioActivity;

import java.io.File;
import java.util.ArrayList;

public final class RadioLoadTask implements Runnable {
    public final int mode;
    public final RadioActivity activity;
    public final File playlistFile;
    public final File feedFile;

    public RadioLoadTask(RadioActivity activity, File playlistFile, File feedFile, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.playlistFile = playlistFile;
        this.feedFile = feedFile;
    }

    @Override
    public final void run() {
        ArrayList storiesList;
        ArrayList playlistTracks;
        File playlistFile = this.playlistFile;
        File feedFile = this.feedFile;
        RadioActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                String playlistJson = FeedParser.fetchText("https://radio.omarchy.org/tracks/playlist.json");
                if (playlistJson != null) {
                    playlistTracks = FeedParser.parsePlaylistTracks(playlistJson);
                } else {
                    playlistTracks = null;
                }
                // The raw JSON is cached only if it parsed to at least one track.
                if (playlistTracks != null && !playlistTracks.isEmpty()) {
                    FeedParser.writeTextFile(playlistFile, playlistJson);
                }
                String feedXml = FeedParser.fetchText("https://radio.omarchy.org/stories/feed.rss");
                if (feedXml != null) {
                    storiesList = FeedParser.parseEpisodes(feedXml);
                } else {
                    storiesList = null;
                }
                // Fall back to the hosted feed when the primary feed gives no stories.
                if (storiesList == null || storiesList.isEmpty()) {
                    feedXml = FeedParser.fetchText("https://api.riverside.com/hosting/1i59HjrN.rss");
                    if (feedXml != null) {
                        storiesList = FeedParser.parseEpisodes(feedXml);
                    } else {
                        storiesList = null;
                    }
                }
                if (storiesList != null && !storiesList.isEmpty()) {
                    FeedParser.writeTextFile(feedFile, feedXml);
                }
                // playlistTracks or storiesList may be null here if a fetch returned nothing.
                activity.handler.post(new RadioRefreshTask(activity, playlistTracks, storiesList, 0));
                return;
            default:
                String playlistJson2 = FeedParser.readTextFile(playlistFile);
                String feedXml2 = FeedParser.readTextFile(feedFile);
                if (playlistJson2 != null) {
                    playlistTracks = FeedParser.parsePlaylistTracks(playlistJson2);
                } else {
                    playlistTracks = new ArrayList();
                }
                ArrayList storiesList2;
                if (feedXml2 != null) {
                    storiesList2 = FeedParser.parseEpisodes(feedXml2);
                } else {
                    storiesList2 = new ArrayList();
                }
                activity.runOnUiThread(new RadioRefreshTask(activity, playlistTracks, storiesList2, 1));
                return;
        }
    }
}
