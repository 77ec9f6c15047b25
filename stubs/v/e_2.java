// A small stand-in for the media library's analytics collector (v.e_2), which is not served here.
package v;

public class e_2 {
    public final Listeners m = new Listeners();

    public a_2 J() {
        return new a_2();
    }

    public void O(a_2 eventTime, int eventId, Object event) {
    }

    /** Its listener set, released with it. */
    public static class Listeners {
        public void d() {
        }
    }
}
