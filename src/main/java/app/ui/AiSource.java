package app.ui;

/** An AI usage source from the config's "aiSources" list. */
public final class AiSource {
    public final String id, name;
    public final boolean enabled, available;

    public AiSource(String id, String name, boolean enabled, boolean available) {
        this.id = id;
        this.name = name;
        this.enabled = enabled;
        this.available = available;
    }
}
