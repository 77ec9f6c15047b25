package app.ui;

/**
 * One row of the Cinemarchy list. kind says what OK on the row does; extra carries a kind's
 * detail (a video id, a package name, a PC path); subs is set after construction for rows that
 * have subtitles.
 */
public final class ListEntry {

    public final String title;
    public final String subtitle;
    public final String group;
    public final String badge;
    public final String url;
    public final String extra;
    public final String kind;
    public final boolean live;
    public final String status;
    public final String doc;
    public final double position;
    public String subs;

    public ListEntry(String title, String subtitle, String group, String badge, String url, String extra,
                     String kind, boolean live, String status, String doc, double position) {
        this.title = title;
        this.subtitle = subtitle;
        this.group = group;
        this.badge = badge;
        this.url = url;
        this.extra = extra;
        this.kind = kind;
        this.live = live;
        this.status = status;
        this.doc = doc;
        this.position = position;
    }
}
