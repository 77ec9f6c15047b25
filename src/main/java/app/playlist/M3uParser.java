/*
 * Turns M3U playlist text into ChannelEntry records and derives the group titles. parseM3u walks
 * the lines in order, remembering the latest #EXTINF line and #EXTGRP value until a stream URL
 * line consumes both into one entry. A URL line with no #EXTINF before it still yields an entry
 * with fallback fields. getGroupTitles then collects distinct group titles in first-seen order.
 */
package app.playlist;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class M3uParser {

    /**
     * Matches key="value" attributes; values cannot contain a double quote.
     */
    public static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");


    /**
     * An empty group title counts as "Other", so entries without a group share that one bucket.
     * contains is a linear scan, making this quadratic in the number of distinct groups.
     */
    public static ArrayList getGroupTitles(List<ChannelEntry> list) {
        ArrayList arr = new ArrayList();
        for (ChannelEntry channelEntry : list) {
            String groupTitle = channelEntry.groupTitle.isEmpty() ? "Other" : channelEntry.groupTitle;
            if (!arr.contains(groupTitle)) {
                arr.add(groupTitle);
            }
        }
        return arr;
    }

    public static ArrayList parseM3u(String str) {
        String str2;
        String trim;
        String lowerCase;
        ArrayList arrayList = new ArrayList();
        // Drops a leading byte order mark so the first line still matches "#EXTINF".
        if (str.startsWith("\ufeff")) {
            str = str.substring(1);
        }
        String extinfLine = null;
        String extGrp = null;
        // Splits on LF, CRLF or lone CR line endings.
        for (String rawLine : str.split("\r?\n|\r")) {
            trim = rawLine.trim();
            if (!trim.isEmpty()) {
                if (trim.startsWith("#EXTINF")) {
                    // A new #EXTINF discards any #EXTGRP seen before it, so a group line applies
                    // only to the entry it follows.
                    extGrp = null;
                    extinfLine = trim;
                } else if (trim.startsWith("#EXTGRP:")) {
                    extGrp = trim.substring(8).trim();
                } else if (!trim.startsWith("#")) {
                    lowerCase = trim.toLowerCase(Locale.ROOT);
                    // Only these schemes end an entry. A relative path or other line is skipped
                    // and leaves the pending #EXTINF for the next URL.
                    if (lowerCase.startsWith("http://") || lowerCase.startsWith("https://") || lowerCase.startsWith("rtsp://") || lowerCase.startsWith("rtmp://") || lowerCase.startsWith("udp://") || lowerCase.startsWith("rtp://")) {
                        LinkedHashMap linkedHashMap = new LinkedHashMap();
                        if (extinfLine != null) {
                            Matcher matcher = ATTRIBUTE_PATTERN.matcher(extinfLine);
                            while (matcher.find()) {
                                // Keys are lowercased, so TVG-NAME and tvg-name match. A repeated
                                // key keeps its last value.
                                linkedHashMap.put(matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(2).trim());
                            }
                            // the display name follows the first comma outside quoted attribute values
                            boolean z = false;
                            int i = -1;
                            int i2 = 0;
                            while (true) {
                                if (i2 >= extinfLine.length()) {
                                    break;
                                }
                                char charAt = extinfLine.charAt(i2);
                                if (charAt == '\"') {
                                    // The quote toggle skips commas inside values. For #EXTINF:-1
                                    // tvg-name="A, B",Channel One the name is "Channel One".
                                    z = !z;
                                } else if (charAt == ',' && !z) {
                                    i = i2;
                                    break;
                                }
                                i2++;
                            }
                            str2 = i >= 0 ? extinfLine.substring(i + 1).trim() : "";
                        } else {
                            str2 = "";
                        }
                        String str3 = (String) linkedHashMap.getOrDefault("tvg-name", "");
                        // Name fallback order: text after the comma, then tvg-name, then the URL
                        // line itself.
                        if (str2.isEmpty()) {
                            if (str3.isEmpty()) {
                                str2 = trim;
                            } else {
                                str2 = str3;
                            }
                        }
                        String str4 = (String) linkedHashMap.getOrDefault("group-title", "");
                        // A group-title attribute takes precedence over #EXTGRP.
                        if (str4.isEmpty() && extGrp != null) {
                            str4 = extGrp;
                        }
                        String tvgLogo = (String) linkedHashMap.getOrDefault("tvg-logo", "");
                        arrayList.add(new ChannelEntry(str2, trim, (String) linkedHashMap.getOrDefault("tvg-id", ""), str3, str4));
                        // Parsing stops at 20000 entries and returns what has been collected so
                        // far.
                        if (arrayList.size() >= 20000) {
                            break;
                        }
                        // Each #EXTINF and #EXTGRP pair is consumed by exactly one URL line.
                        extinfLine = null;
                        extGrp = null;
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
            }
        }
        return arrayList;
    }

}
