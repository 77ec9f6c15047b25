/*
 * Immutable channel record filled by M3uParser: display name, stream URL line, tvg-id, tvg-name
 * and group title.
 */
package app.playlist;

public final class ChannelEntry {

    public final String groupTitle;
    public final String name;
    public final String rawLine;
    public final String tvgId;
    public final String tvgName;

    public ChannelEntry(String str, String str2, String str3, String str4, String str5) {
        this.name = str;
        this.rawLine = str2;
        this.tvgId = str3;
        this.tvgName = str4;
        this.groupTitle = str5;
    }
}
