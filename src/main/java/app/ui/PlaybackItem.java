package app.ui;

/** Il contenuto riprodotto con i suoi metadati. */
public final class PlaybackItem {
    /**
     * type: "song", "episode" or "station"; "episode" is the only value isEpisode() recognizes.
     * url is the media URL and serves as the item's id (resume positions are kept under "pos:" + url).
     */
    public final String type;
    public final String title, artist, url, album;
    public final boolean explicit;
    public final String lyricsUrl;
    public final long durationMs;
    public final String published;
    public final String description;
    public final String link;

    public PlaybackItem(String type, String title, String artist, String url,
                 String album, boolean explicit, String lyricsUrl, long durationMs,
                 String published, String description, String link) {
        this.type = type; this.title = title; this.artist = artist;
        this.url = url; this.album = album; this.explicit = explicit;
        this.lyricsUrl = lyricsUrl; this.durationMs = durationMs;
        this.published = published; this.description = description; this.link = link;
    }

    /**
     * A null kind yields false.
     */
    public final boolean isEpisode() { return "episode".equals(type); }

    /** "sottotitolo — titolo", o solo il titolo se il sottotitolo e' vuoto. */
    public final String displayLabel() {
        // Requires a non-null artist. For example, artist "S2" and title "Pilot" give "S2 —
        // Pilot".
        return (artist.isEmpty() ? "" : artist + " — ") + title;
    }
}
