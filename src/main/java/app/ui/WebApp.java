package app.ui;

/** A web app entry from the config's "webapps" list. */
public final class WebApp {
    public final String id, name, url, icon, ua;

    public WebApp(String id, String name, String url, String icon, String ua) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.icon = icon;
        this.ua = ua;
    }
}
