// A small stand-in for the media library's listener-set entry (spinnerIndex.Subscriber), which is not served here.
package spinnerIndex;

import java.util.HashSet;
import java.util.Set;

public class Subscriber {
    public Object listener;
    public boolean removed;
    public boolean notified;
    public final Set<Integer> flags = new HashSet<>();
}
