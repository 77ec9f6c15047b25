// A small stand-in for the media library's player wrapper (J.D_2), which is not served here: it reaches the player (u.B_2) through b.a.
package J;

import u.B_2;

public class D_2 {
    public final Holder b = new Holder();

    public static final class Holder {
        public B_2 a = new B_2();
    }
}
