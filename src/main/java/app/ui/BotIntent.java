package app.ui;

/**
 * An action in a Grok Bot answer (TvHelpers.parseAction): command "play_video" (url, title),
 * "search_youtube" (query) or "open_app" (appName); unused parts are "".
 */
public final class BotIntent {
    public final String command;
    public final String url;
    public final String title;
    public final String appName;
    public final String query;

    public BotIntent(String command, String url, String title, String appName, String query) {
        this.command = command;
        this.url = url;
        this.title = title;
        this.appName = appName;
        this.query = query;
    }
}
