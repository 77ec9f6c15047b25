// A small stand-in for the media library's owner of pending release entries (x.c_2), which is not served here.
package x;

import java.util.HashSet;
import java.util.Set;

public class c_2 {
    public final Set<f_2> n_3 = new HashSet<>();

    public void a(Object value) {
    }
}
