package app.ui;

/** One session of a racing meeting (practice, qualifying, race...): code, name, start and end in epoch ms. */
public final class Session {
    public final String code, name;
    public final long startMs;
    /** 0 when the schedule gives no end. */
    public final long endMs;
    /** True when the schedule has only a date, no start time. */
    public boolean dateOnly;

    public Session(String code, String name, long startMs, long endMs) {
        this.code = code;
        this.name = name;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    /** The end; without one, the end of the day for date-only sessions, else two hours after the start. */
    public final long endMillis() {
        if (endMs > 0) return endMs;
        return startMs + (dateOnly ? 24L : 2L) * 3600000L;
    }

    public final boolean isLive(long now) {
        return !dateOnly && now >= startMs && now < endMillis();
    }
}
