// A small stand-in for the media library's composite media source as its child listener sees it (E.j_2), which is not served here.
package E;

import java.util.concurrent.CopyOnWriteArrayList;

public class j_2 {
    public final Dispatcher c = new Dispatcher();
    public final Dispatcher d = new Dispatcher();

    public C_2 s(Object childId, C_2 periodId) {
        return periodId;
    }

    public int u(int windowIndex, Object childId) {
        return windowIndex;
    }

    public long t(long mediaTimeMs, Object childId) {
        return mediaTimeMs;
    }

    /** An event dispatcher's listener list. */
    public static class Dispatcher {
        public final CopyOnWriteArrayList j = new CopyOnWriteArrayList();
        public final CopyOnWriteArrayList c = j;
    }
}
