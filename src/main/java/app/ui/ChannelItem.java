package app.ui;

/** A shortcut row item: type "app" (package), "view" (uri, optional package) or "pc" (command). */
public final class ChannelItem {
    public final String key, label, type, packageName, uri, command;

    public ChannelItem(String key, String label, String type, String packageName, String uri, String command) {
        this.key = key;
        this.label = label;
        this.type = type;
        this.packageName = packageName;
        this.uri = uri;
        this.command = command;
    }
}
