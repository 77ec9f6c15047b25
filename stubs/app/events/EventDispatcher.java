// A small stand-in for the library's broadcast event dispatcher (app.events.EventDispatcher), which is not served here: parsed events go to its sink, tagged with its source.
package app.events;

import android.os.Bundle;

import java.util.function.Consumer;

public class EventDispatcher {
    public final String sourceName;
    public final int sourceId;
    public final Consumer<Bundle> sink;

    public EventDispatcher(String sourceName, int sourceId, Consumer<Bundle> sink) {
        this.sourceName = sourceName;
        this.sourceId = sourceId;
        this.sink = sink;
    }

    public void dispatch(Bundle event) {
        sink.accept(event);
    }
}
