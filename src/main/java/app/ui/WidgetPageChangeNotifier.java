/*
 * Runnable that sends a "widget_page_changed" event through host's server, carrying the page
 * index, the widget id and the source of the change as "by".
 */
package app.ui;

import org.json.JSONObject;

public final class WidgetPageChangeNotifier implements Runnable {
    public final LinkService host;
    public final int index;
    public final String id;
    public final String source;

    public WidgetPageChangeNotifier(LinkService host, int index, String id, String source) {
        this.host = host;
        this.index = index;
        this.id = id;
        this.source = source;
    }

    @Override
    public final void run() {
        LinkService host = this.host;
        int index = this.index;
        String id = this.id;
        String source = this.source;
        try {
            host.server.sendEvent("widget_page_changed", new JSONObject()
                    .put("index", index)
                    .put("id", id == null ? "" : id)
                    .put("by", source));
        } catch (Exception e) {
        }
    }
}
