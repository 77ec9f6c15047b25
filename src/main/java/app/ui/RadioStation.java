package app.ui;

/** A configured radio station: id, name, stream or playlist URL, logo URL and the favourite flag. */
public final class RadioStation {
    public final String id;
    public final String name;
    public final String url;
    public final String logo;
    public final boolean fav;

    public RadioStation(String id, String name, String url, String logo, boolean fav) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.logo = logo;
        this.fav = fav;
    }
}
