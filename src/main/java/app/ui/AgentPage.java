package app.ui;

/** An agent page from the config's "agentPages" list: badge count, id, title and page URL. */
public final class AgentPage {
    public final int count;
    public final String id, title, source;

    public AgentPage(int count, String id, String title, String source) {
        this.count = count;
        this.id = id;
        this.title = title;
        this.source = source;
    }
}
