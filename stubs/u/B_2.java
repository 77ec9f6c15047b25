// A small stand-in for the media library's player internals (u.B_2), which is not served here: a flag (U) and the listeners (l) its events go to.
package u;

import java.util.ArrayList;

import binding.Binder;

public class B_2 {
    public boolean U;
    public final Listeners l = new Listeners();

    /** The player's listeners; e hands an event to each of them. */
    public static final class Listeners {
        public final ArrayList<Object> listeners = new ArrayList<>();

        public void e(int eventFlag, Binder event) {
            for (Object listener : new ArrayList<>(listeners)) {
                event.bindTo(listener);
            }
        }
    }
}
