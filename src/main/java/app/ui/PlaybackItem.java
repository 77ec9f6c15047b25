package app.ui;

/** Il contenuto riprodotto con i suoi metadati. */
public final class PlaybackItem {
    /**
     * "episode" is the only value isEpisode() recognizes.
     */
    public final String kind;
    public final String title, subtitle, imageUrl, description;
    public final boolean live;
    public final String streamUrl;
    public final long durationSeconds;
    public final String showName;
    public final String season;
    public final String episodeCode;

    public PlaybackItem(String kind, String title, String subtitle, String imageUrl,
                 String description, boolean live, String streamUrl, long durationSeconds,
                 String showName, String season, String episodeCode) {
        this.kind = kind; this.title = title; this.subtitle = subtitle;
        this.imageUrl = imageUrl; this.description = description; this.live = live;
        this.streamUrl = streamUrl; this.durationSeconds = durationSeconds;
        this.showName = showName; this.season = season; this.episodeCode = episodeCode;
    }

    /**
     * A null kind yields false.
     */
    public final boolean isEpisode() { return "episode".equals(kind); }

    /** "sottotitolo — titolo", o solo il titolo se il sottotitolo e' vuoto. */
    public final String displayLabel() {
        // Requires a non-null subtitle. For example, subtitle "S2" and title "Pilot" give "S2 —
        // Pilot".
        return (subtitle.isEmpty() ? "" : subtitle + " — ") + title;
    }
}
