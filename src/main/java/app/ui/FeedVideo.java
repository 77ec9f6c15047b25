package app.ui;

/**
 * One upload of a channel's video feed. publishedMillis is 0 for entries with no publish time.
 */
public final class FeedVideo {

    public final String id;
    public final String title;
    public final String link;
    public final String thumbnail;
    public final long publishedMillis;

    public FeedVideo(String id, String title, String link, String thumbnail, long publishedMillis) {
        this.id = id;
        this.title = title;
        this.link = link;
        this.thumbnail = thumbnail;
        this.publishedMillis = publishedMillis;
    }
}
