/*
 * Covers the IPTV helpers. Playlists are added to a config JSON and validated, and fetchCached
 * reads a cache file by age. When its download fails it falls back to a stale copy, and with
 * neither it throws. The last channel is saved to preferences.
 */
package app.iptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IPTV job: playlist and EPG URLs in the config, cached downloads, the last channel. */
@RunWith(RobolectricTestRunner.class)
public class IntArraysTest {

    @Test
    public void playlistsCacheAndLastChannel() throws Exception {
        JSONObject cfg = new JSONObject();
        IntArrays.addPlaylist(cfg, "tv.example", "https://tv.example/list.m3u8");
        // A second add with the same URL is not kept as a separate entry, and the stored label is
        // the URL itself.
        IntArrays.addPlaylist(cfg, "Playlist", "https://tv.example/list.m3u8");
        assertEquals(1, IntArrays.parsePlaylists(cfg).size());
        assertEquals("https://tv.example/list.m3u8", IntArrays.parsePlaylists(cfg).get(0).label);
        // An http URL with an IP address and a port passes. The ftp scheme and plain text fail.
        assertTrue(IntArrays.isValidUrl("http://192.168.1.2:8080/epg.xml.gz"));
        assertFalse(IntArrays.isValidUrl("ftp://tv.example/list"));
        assertFalse(IntArrays.isValidUrl("not a url"));

        // A fresh cache file is read without a download; an old one is used when the download fails.
        Context ctx = RuntimeEnvironment.getApplication();
        // Nothing in this test serves this address, so any download attempt fails.
        String url = "http://127.0.0.1:9/list.m3u";
        byte[] body = "#EXTM3U\n#EXTINF:-1,One\nhttp://tv.example/1\n".getBytes(StandardCharsets.UTF_8);
        // The cache name is passed to fetchCached explicitly, so the file only has to match
        // cache.getName().
        File cache = new File(ctx.getCacheDir(), "m3u-" + Integer.toHexString(url.hashCode()));
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write(body);
        }
        // A freshly written file is within the 900000 ms (15 min) limit and is returned as it is.
        assertArrayEquals(body, IntArrays.fetchCached(ctx, url, cache.getName(), 900000L, "VLC"));
        // One hour old (3600000 ms) is past the 15 min limit, so a download is tried. It fails,
        // and the stale body is returned.
        cache.setLastModified(System.currentTimeMillis() - 3600000L);
        assertArrayEquals(body, IntArrays.fetchCached(ctx, url, cache.getName(), 900000L, "VLC"));
        cache.delete();
        try {
            // With no cache file and no server, fetchCached must throw IOException.
            IntArrays.fetchCached(ctx, url, cache.getName(), 900000L, "VLC");
            fail("no cache and no server");
        } catch (IOException expected) {
        }

        IntArrays.saveLastChannel(ctx, "http://tv.example/1");
        // The channel is stored under the key "prev" in the "omarchy_iptv" preferences, opened
        // with mode 0.
        assertEquals("http://tv.example/1", ctx.getSharedPreferences("omarchy_iptv", 0).getString("prev", ""));
    }
}
