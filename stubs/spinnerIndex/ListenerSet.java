// A small stand-in for the media library's listener set (ListenerSet) as its renderers see the player,
// which is not served here: events are queued, then run in order on flush.
package spinnerIndex;

import java.util.ArrayList;

public final class ListenerSet {
    public final ArrayList<Runnable> queued = new ArrayList<>();

    public void queueEvent(int eventFlag, Object event) {
        if (event instanceof Runnable) {
            queued.add((Runnable) event);
        }
    }

    public void flushEvents() {
        ArrayList<Runnable> events = new ArrayList<>(queued);
        queued.clear();
        for (Runnable event : events) {
            event.run();
        }
    }
}
