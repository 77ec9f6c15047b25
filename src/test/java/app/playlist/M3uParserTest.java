/*
 * Parses one M3U text that mixes a BOM, CRLF and LF line ends, quoted attributes, #EXTGRP,
 * comments and an unsupported scheme. It checks the entries, their names and groups, and the group
 * list.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** The IPTV playlist parser, as the channel list reads a downloaded M3U file. */
public class M3uParserTest {

    @Test
    public void parsesEntriesGroupsAndNameFallbacks() {
        // tvg-name "A, B" holds a comma inside quotes. The display name "News One" follows the
        // comma after the attributes.
        String m3u = "\ufeff#EXTM3U\r\n"
                + "#EXTINF:-1 tvg-id=\"a.1\" tvg-name=\"A, B\" group-title=\"News\",News One\r\n"
                + "http://example.invalid/1.m3u8\r\n"
                + "#EXTINF:-1 tvg-name=\"Second\"\n#EXTGRP:Sport\nhttps://example.invalid/2\n"
                + "# comment\nftp://example.invalid/skipped\nrtsp://example.invalid/3\n";
        List<ChannelEntry> list = M3uParser.parseM3u(m3u);
        // Three entries remain because the comment line and the ftp URL are not kept.
        assertEquals(3, list.size());
        assertEquals("News One", list.get(0).name);
        assertEquals("a.1", list.get(0).tvgId);
        assertEquals("News", list.get(0).groupTitle);
        // With no display name after the attributes, tvg-name is used. #EXTGRP supplies the group.
        assertEquals("Second", list.get(1).name);
        assertEquals("Sport", list.get(1).groupTitle);
        // An entry with no #EXTINF takes its URL as the name.
        assertEquals("rtsp://example.invalid/3", list.get(2).name);
        // The entry with no group is listed under "Other".
        assertEquals(Arrays.asList("News", "Sport", "Other"), M3uParser.getGroupTitles(list));
    }
}
