// A small stand-in for the media library's track selector orderings (H.p_2), which is not served here.
package H;

import com.google.common.collect.Ordering;

public class p_2 {
    public static final Ordering<Integer> i = Ordering.natural();
}
