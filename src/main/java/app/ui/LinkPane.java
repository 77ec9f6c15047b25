package app.ui;

import java.util.List;

/** A pane pushed by the PC link: title, label/value rows, stale time in seconds and last-seen epoch seconds. */
public final class LinkPane {
    public final String id, title;
    public final int staleSec;
    public final List<String[]> rows;
    public final long seenAt;

    public LinkPane(String id, String title, int staleSec, List<String[]> rows, long seenAt) {
        this.id = id;
        this.title = title;
        this.staleSec = staleSec;
        this.rows = rows;
        this.seenAt = seenAt;
    }
}
